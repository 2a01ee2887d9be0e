/*
 * Builds the 0x0F body from four parts: start address, coil count, byte count, and then the coil
 * states from registerValList packed eight to a byte, low bit first. unpack reads the echoed
 * address and count.
 */
package com.valdanix.modbus.rtu.protocol.packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

/**
 * modbus 写多个开关量 0x0F <p>Title: MBRTUPacket0x0F.java</p>
 */
public class MBRTUPacket0x0F extends BasePacket {

	public MBRTUPacket0x0F() {
		super ("0F");
	}

	@Override
	public byte[] pack() {
		ByteBuf buf = Unpooled.buffer();

		buf.writeShort ( (Integer) super.get ("startAddress"));
		int num = (Integer) super.get ("registerNum");

		buf.writeShort (num);

		// The byte count rounds up, so 10 coils need 2 bytes.
		if (num % 8 == 0) {
			buf.writeByte (num / 8);
		} else {
			buf.writeByte (num / 8 + 1);
		}

		@SuppressWarnings ("unchecked")
		List<Integer> valList = (List<Integer>) super.get ("registerValList");

		// pack returns null when the list length differs from registerNum.
		if (valList.size() != num) {
			return null; // 寄存器数量与值列表数量不匹配
		}

		int n = 0;
		int temp = 0;

		// Only values equal to 1 set a bit, so 1,0,1 packs to 0x05.
		for (Integer i : valList) {
			if (i == 1) {
				temp += (1 << n);
			}

			n++;

			if (n == 8) {
				n = 0;
				buf.writeByte (temp);
				temp = 0;
			}
		}

		// Flushes a partial last byte with its unused high bits left at zero.
		if (n != 0) {
			buf.writeByte (temp);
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
