/*
 * Stand-in for the maker's resolver contract: frames to messages (null: nothing) and messages to
 * frames (null: nothing to write).
 */
package com.valdanix.das.simple;

import com.valdanix.das.msg.IMsg;

import io.netty.channel.ChannelHandlerContext;

import java.nio.ByteBuffer;
import java.util.List;

public interface ISimpleMsgResolver {

    List<IMsg> bufToMsg(ChannelHandlerContext ctx, ByteBuffer buf);

    ByteBuffer msgToBuf(IMsg msg);
}
