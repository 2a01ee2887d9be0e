/*
 * Builds the 0x06 body as writeAddress then registerVal, each a big-endian 16-bit field, and
 * decodes the echoed pair back into the same keys plus currentTime.
 */
package com.valdanix.modbus.rtu.protocol.packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * modbus写模拟量数据 0x06 <p>Title: MBRTUPacket0x06.java</p>
 */
public class MBRTUPacket0x06 extends BasePacket {

	public MBRTUPacket0x06() {
		super ("06");
	}

	@Override
	public byte[] pack() {
		ByteBuf buf = Unpooled.buffer (4);

		buf.writeShort ( (Integer) super.get ("writeAddress"));
		// Only the low 16 bits are sent, so 70000 goes out as 4464 (0x1170).
		buf.writeShort ( (Integer) super.get ("registerVal"));

		byte[] bytes = new byte[4];

		buf.readBytes (bytes);

		return bytes;
	}

	@Override
	public void unpack (byte[] bytes) {
		ByteBuf buf = Unpooled.wrappedBuffer (bytes);
		int address = buf.readUnsignedShort();
		this.put ("writeAddress", address);
		int val = buf.readUnsignedShort();

		this.put ("registerVal", val);
		super.put ("currentTime", System.currentTimeMillis());
	}
}
