/*
 * Reads the same six-byte layout as code "01": four address bytes, then a two-byte port.
 */
package com.valdanix.modbus.rtu.prototol.packet;

import com.valdanix.modbus.rtu.protocol.packet.BasePacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * IP及端口读取
 */
public class IHDCPacket0x03 extends BasePacket {
  public IHDCPacket0x03() {
    super("03");
  }

  @Override
  public void unpack(byte[] bytes) {
    // A body under four bytes puts nothing, and four or five bytes put "ip" before the port read
    // throws IndexOutOfBoundsException.
    ByteBuf buf = Unpooled.wrappedBuffer(bytes);
    StringBuffer sb = new StringBuffer();
    sb.append(String.valueOf(buf.readUnsignedByte())).append(".");
    sb.append(String.valueOf(buf.readUnsignedByte())).append(".");
    sb.append(String.valueOf(buf.readUnsignedByte())).append(".");
    sb.append(String.valueOf(buf.readUnsignedByte()));
    super.put("ip", sb.toString());
    // Unlike code "01", the port is stored as its decimal string, for example "502".
    super.put("port", String.valueOf(buf.readUnsignedShort()));
  }
}
