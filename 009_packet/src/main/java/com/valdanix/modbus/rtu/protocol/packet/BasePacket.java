/*
 * Common parent for the Modbus RTU packet classes, passing an optional packet id up to
 * AbstractPacket.
 */
package com.valdanix.modbus.rtu.protocol.packet;

import com.valdanix.das.common.packet.AbstractPacket;

/**
 * 包基类
 *
 * <p>Title: BasePacket.java</p>
 */
public class BasePacket extends AbstractPacket {
	public BasePacket() {
		super (null);
	}

	public BasePacket (String packetId) {
		super (packetId);
	}
}
