/*
 * Stand-in for the maker's channel registry: the open channel of each logged-in device code.
 */
package com.valdanix.das.bean;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class ChannelCache {
    private final Map<String, Channel> channels = new ConcurrentHashMap<String, Channel>();

    public Channel get(String deviceCode) {
        return channels.get(deviceCode);
    }

    public void put(String deviceCode, Channel channel) {
        channels.put(deviceCode, channel);
    }

    public void remove(String deviceCode, Channel channel) {
        channels.remove(deviceCode, channel);
    }
}
