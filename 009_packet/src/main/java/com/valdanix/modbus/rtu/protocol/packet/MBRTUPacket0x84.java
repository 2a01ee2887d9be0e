/*
 * Decodes the 0x84 error reply by storing its first byte, read unsigned as 0 to 255, as errorCode;
 * no currentTime is stored.
 */
package com.valdanix.modbus.rtu.protocol.packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * modbus 错误返回 0x84 <p>Title: MBRTUPacket0x84.java</p>
 */
public class MBRTUPacket0x84 extends BasePacket {

	public MBRTUPacket0x84() {
		super ("84");
	}

	@Override
	public void unpack (byte[] bytes) {
		ByteBuf buf = Unpooled.wrappedBuffer (bytes);
		super.put ("errorCode", buf.readUnsignedByte());
	}
}
