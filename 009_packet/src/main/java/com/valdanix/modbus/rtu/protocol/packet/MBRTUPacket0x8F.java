/*
 * Decodes the 0x8F error reply by storing its first byte, read unsigned as 0 to 255, as errorCode;
 * no currentTime is stored.
 */
package com.valdanix.modbus.rtu.protocol.packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * modbus 错误返回 0x8F <p>Title: MBRTUPacket0x8F.java</p>
 */
public class MBRTUPacket0x8F extends BasePacket {

	public MBRTUPacket0x8F() {
		super ("8F");
	}

	@Override
	public void unpack (byte[] bytes) {
		ByteBuf buf = Unpooled.wrappedBuffer (bytes);
		super.put ("errorCode", buf.readUnsignedByte());
	}
}
