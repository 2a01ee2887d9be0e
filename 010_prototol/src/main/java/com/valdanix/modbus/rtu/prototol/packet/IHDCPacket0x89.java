/*
 * Builds a Modbus RTU request body. pack loads MBRTUPacket0x<subMsgCode> by reflection and gives
 * it this packet's params to pack the data. It frames the result as slave address, code bytes,
 * data and a big-endian CRC16; an unknown code gives null.
 */
package com.valdanix.modbus.rtu.prototol.packet;

import com.valdanix.das.common.ByteUtil;
import com.valdanix.modbus.rtu.protocol.packet.BasePacket;
import com.valdanix.modbus.rtu.util.ModbusCRC;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义命令
 */
public class IHDCPacket0x89 extends BasePacket {
  public static final Logger LOGGER = LoggerFactory.getLogger(IHDCPacket0x89.class);
  public IHDCPacket0x89() {
    setPacketId("89");
  }

  @Override
  public byte[] pack() {
    String msgCode = getParamMap().get("subMsgCode").toString();
    // 消息体
    BasePacket packet = null;
    String className = BasePacket.class.getPackage().getName()+".MBRTUPacket0x"+msgCode;
    try {
      packet =  (BasePacket) Class.forName(className).newInstance();
    } catch (Exception e) {
     LOGGER.error(e.getMessage(), e);
    }
    if(packet==null) return null;
    packet.setParamMap(super.getParamMap());
    byte[] content = packet.pack();
    ByteBuf byteBuf = Unpooled.buffer();
    // slaveAddress must be stored as an Integer or the cast fails; only its low byte is written.
    byteBuf.writeByte((Integer) get("slaveAddress"));
    byteBuf.writeBytes(ByteUtil.hexStringToBytes(msgCode));
    byteBuf.writeBytes(content);
    byte[] tempBytes = new byte[byteBuf.readableBytes()];
    byteBuf.getBytes(byteBuf.readerIndex(), tempBytes);
    // The CRC covers everything written so far, read without consuming the buffer.
    int crc = ModbusCRC.CRC16(tempBytes);
    byteBuf.writeShort(crc);
    byte[] bytes = new byte[byteBuf.readableBytes()];
    byteBuf.readBytes(bytes);
    return bytes;
  }
  
  
  
}
