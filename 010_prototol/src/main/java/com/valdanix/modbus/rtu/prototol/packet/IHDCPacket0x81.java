/*
 * Packet with id 81 whose pack produces an empty body.
 */
package com.valdanix.modbus.rtu.prototol.packet;

import com.valdanix.das.common.ByteUtil;
import com.valdanix.modbus.rtu.protocol.packet.BasePacket;

public class IHDCPacket0x81 extends BasePacket {
  public IHDCPacket0x81() {
    super("81");
  }
  @Override
  public byte[] pack() {
    return ByteUtil.EMPTY_BYTE;
  }
  
}
