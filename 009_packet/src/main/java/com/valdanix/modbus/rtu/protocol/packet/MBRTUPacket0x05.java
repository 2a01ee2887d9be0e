/*
 * Builds the 0x05 body from writeAddress and coilVal, and decodes the echoed address and value
 * into writeAddress, registerVal and currentTime.
 */
package com.valdanix.modbus.rtu.protocol.packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * modbus写开关量数据 0x05 <p>Title: MBRTUPacket0x05.java</p>
 */
public class MBRTUPacket0x05 extends BasePacket {

	public MBRTUPacket0x05() {
		super ("05");
	}

	@Override
	public byte[] pack() {
		ByteBuf buf = Unpooled.buffer (4);

		buf.writeShort ( (Integer) super.get ("writeAddress"));

		// Any non-zero coilVal, such as 1 or 5, is sent as the 0xFF00 closed code.
		int coilVal = (Integer) super.get ("coilVal");

		// 0x0000 为断开, 0xFF00 为闭合
		if (coilVal == 0) {
			buf.writeBytes (new byte[] {0x00, 0x00});
		}else {
			buf.writeBytes (new byte[] {(byte) 0xFF, 0x00});
		}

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

		// Any non-zero word read back becomes 1, so 0xFF00 maps to 1 and 0x0000 maps to 0.
		if (val == 0) {
			this.put ("registerVal", 0);
		}else {
			this.put ("registerVal", 1);
		}

		super.put ("currentTime", System.currentTimeMillis());
	}
}
