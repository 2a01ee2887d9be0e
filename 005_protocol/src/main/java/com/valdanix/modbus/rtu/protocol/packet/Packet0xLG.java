/*
 * Login packet under code LG: unpacking skips the four header bytes and stores the next 11 bytes,
 * read as ASCII, as deviceCode, so the input needs at least 15 bytes.
 */
package com.valdanix.modbus.rtu.protocol.packet;

import com.valdanix.das.common.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 登陆协议<br>
 *
 */
public class Packet0xLG extends BasePacket {

	public Packet0xLG() {
		super("LG");
	}

	@Override
	public byte[] pack() {
		return ByteUtil.EMPTY_BYTE;
	}

	@Override
	public void unpack(byte[] bytes) {
		ByteBuf buf = Unpooled.wrappedBuffer(bytes);
		buf.skipBytes(4);
		
		byte[] tmpBytes = new byte[11];
		buf.readBytes(tmpBytes);
		String deviceCode = ByteUtil.getAsciiString(tmpBytes);
		super.put("deviceCode", deviceCode);
	}

}
