/*
 * Decodes the 0x81 error reply by storing its first byte, read unsigned as 0 to 255, as errorCode;
 * no currentTime is stored.
 */
package com.valdanix.modbus.rtu.protocol.packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * modbus 错误返回 0x81 <p>Title: MBRTUPacket0x81.java</p>
 */
public class MBRTUPacket0x81 extends BasePacket {

	public MBRTUPacket0x81() {
		super ("81");
	}

	@Override
	public void unpack (byte[] bytes) {
		ByteBuf buf = Unpooled.wrappedBuffer (bytes);
		super.put ("errorCode", buf.readUnsignedByte());
	}
}
