/*
 * Stand-in for the maker's downward sender: the resolver turns a message into a frame, which is
 * written to the channel of the target device.
 */
package com.valdanix.das.bean;

import com.valdanix.das.msg.IMsg;
import com.valdanix.das.simple.ISimpleMsgResolver;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MsgSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(MsgSender.class);

    @Autowired
    private ISimpleMsgResolver resolver;
    @Autowired
    private ChannelCache channelCache;

    public void sendMsg(IMsg msg) {
        ByteBuffer buf = resolver.msgToBuf(msg);
        if (buf == null) {
            return;
        }
        buf.flip();
        Channel channel = channelCache.get(msg.getTargetDeviceId());
        if (channel == null) {
            LOGGER.warn("device {} is not connected, drop {}", msg.getTargetDeviceId(), msg);
            return;
        }
        channel.writeAndFlush(Unpooled.wrappedBuffer(buf));
    }
}
