/*
 * Packet with id 83 whose pack produces an empty body.
 */
package com.valdanix.modbus.rtu.prototol.packet;

import com.valdanix.das.common.ByteUtil;
import com.valdanix.modbus.rtu.protocol.packet.BasePacket;

public class IHDCPacket0x83 extends BasePacket {
  public IHDCPacket0x83() {
    super("83");
  }
  @Override
  public byte[] pack() {
    return ByteUtil.EMPTY_BYTE;
  }
}
