/*
 * Builds the 0x10 body from four parts: start address, register count, byte count, and then each
 * value from registerValList as a big-endian word. unpack reads the echoed address and count into
 * startAddress and registerNum along with currentTime.
 */
package com.valdanix.modbus.rtu.protocol.packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

/**
 * modbus 写多个寄存器 0x10 <p>Title: MBRTUPacket0x10.java</p>
 */
public class MBRTUPacket0x10 extends BasePacket {

	public MBRTUPacket0x10() {
		super ("10");
	}

	@Override
	public byte[] pack() {
		ByteBuf buf = Unpooled.buffer();

		buf.writeShort ( (Integer) super.get ("startAddress"));
		int num = (Integer) super.get ("registerNum");

		buf.writeShort (num);
		// Two bytes per register, so 3 registers give 6; writeByte keeps only the low 8 bits.
		buf.writeByte (num * 2);

		@SuppressWarnings ("unchecked")
		List<Integer> valList = (List<Integer>) super.get ("registerValList");

		// pack returns null when the list length and registerNum differ.
		if (valList.size() != num) {
			return null; // 寄存器数量与值列表数量不匹配
		}

		// Each value is written as a big-endian short, so only its low 16 bits are sent.
		for (Integer i : valList) {
			buf.writeShort (i);
		}

		byte[] bytes = new byte[buf.readableBytes()];

		buf.readBytes (bytes);

		return bytes;
	}

	@Override
	public void unpack (byte[] bytes) {
		ByteBuf buf = Unpooled.wrappedBuffer (bytes);
		int address = buf.readUnsignedShort();

		this.put ("startAddress", address);
		int val = buf.readUnsignedShort();

		this.put ("registerNum", val);
		super.put ("currentTime", System.currentTimeMillis());
	}
}
