/*
 * Supplies packet classes with a no-argument constructor that passes a null packet id to
 * AbstractPacket.
 */
package com.valdanix.modbus.rtu.prototol.packet;

import com.valdanix.das.common.packet.AbstractPacket;

public class BasePacket extends AbstractPacket {

	public BasePacket() {
		this(null);
	}

	public BasePacket(String packetId) {
		super(packetId);
	}
}
