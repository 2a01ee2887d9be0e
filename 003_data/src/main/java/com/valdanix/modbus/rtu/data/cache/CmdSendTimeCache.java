/*
 * Last command send time (ms) of each device id, read by CmdSendService to pace its commands.
 */
package com.valdanix.modbus.rtu.data.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class CmdSendTimeCache {

    private final Map<String, Long> cache = new ConcurrentHashMap<String, Long>();

    public boolean containsKey(String key) {
        return cache.containsKey(key);
    }

    public Long get(String key) {
        return cache.get(key);
    }

    public void put(String key, Long value) {
        cache.put(key, value);
    }
}
