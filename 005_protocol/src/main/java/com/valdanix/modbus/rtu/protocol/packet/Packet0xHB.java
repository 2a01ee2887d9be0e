/*
 * Heartbeat packet under code HB: it packs to an empty array and ignores the bytes it is given to
 * unpack.
 */
package com.valdanix.modbus.rtu.protocol.packet;

import com.valdanix.das.common.ByteUtil;

/**
 * 心跳
 * 
 *
 */
public class Packet0xHB extends BasePacket {


	public Packet0xHB() {
		super("HB");
	}

	@Override
	public byte[] pack() {
		return ByteUtil.EMPTY_BYTE;
	}

	@Override
	public void unpack(byte[] bytes) {
		
	}
	
}
