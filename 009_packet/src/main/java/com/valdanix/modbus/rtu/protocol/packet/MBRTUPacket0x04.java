/*
 * Builds the 0x04 request body from startAddress and registerNum, and decodes the reply as
 * unsigned 16-bit register values into registerValList along with a currentTime stamp.
 */
package com.valdanix.modbus.rtu.protocol.packet;

import com.google.common.collect.Lists;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

/**
 * modbus读模拟量数据 0x04 <p>Title: MBRTUPacket0x04.java</p>
 */
public class MBRTUPacket0x04 extends BasePacket {

	public MBRTUPacket0x04() {
		super ("04");
	}

	@Override
	public byte[] pack() {
		ByteBuf buf = Unpooled.buffer (4);

		buf.writeShort ( (Integer) super.get ("startAddress"));
		buf.writeShort ( (Integer) super.get ("registerNum"));

		byte[] bytes = new byte[4];

		buf.readBytes (bytes);

		return bytes;
	}

	@Override
	public void unpack (byte[] bytes) {
		ByteBuf buf = Unpooled.wrappedBuffer (bytes);

		List<Integer> valList = Lists.newArrayList();

		// Reads big-endian byte pairs, each giving 0 to 65535; an odd trailing byte is left
		// unread, so 5 bytes give 2 values.
		while (buf.readableBytes() > 1) {
			int val = buf.readUnsignedShort();

			valList.add (val);
		}

		super.put ("registerValList", valList);
		super.put ("currentTime", System.currentTimeMillis());
	}
}
