/*
 * Unwraps a Modbus RTU response carried in a frame body. It reads the slave address and function
 * code, then takes a data part whose size depends on the code. After a CRC check over the body,
 * the class MBRTUPacket0x<code> unpacks that data and its params are merged into this packet.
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
public class IHDCPacket0x09 extends BasePacket {
  Logger LOGGER = LoggerFactory.getLogger(IHDCPacket0x09.class);
  public IHDCPacket0x09() {
    super("09");
  }

  @Override
  public void unpack(byte[] bytes) {
    ByteBuf buf = Unpooled.wrappedBuffer(bytes);
    byte[] crcBytes = new byte[buf.readableBytes()];
    buf.getBytes(buf.readerIndex(), crcBytes);
    // 从站地址取1，功能码取1，数据内容看情况， 异常响应功能码取1:功能号: 01,02,03(读)
    
    put("slaveAddress", buf.readUnsignedByte());
    String msgCode = ByteUtil.bytesToHexString(new byte[] {buf.readByte()});
    byte[] tmpBytes = null;
    if (msgCode.equals("84") ||
        msgCode.equals("83") ||
        msgCode.equals("82") ||
        msgCode.equals("81") ||
        msgCode.equals("85") ||
        msgCode.equals("86") ||
        msgCode.equals("8F") ||
        msgCode.equals("90")) {
      // The listed exception codes, all with the high bit set, carry a single data byte.
      tmpBytes = new byte[1];
      
    } else if(msgCode.equals("05") ||
        msgCode.equals("06") ||
        msgCode.equals("0F") ||
        msgCode.equals("10")){
      tmpBytes = new byte[4];
    } else{
      // 数据长度
      int dataLength = buf.readUnsignedByte();
      tmpBytes = new byte[dataLength];
    }
    
    buf.readBytes(tmpBytes);
    // CRC校验
    int crc = buf.readUnsignedShort();
    // crcBytes was copied before any read, so the CRC spans the whole body minus its last two
    // bytes and is compared with the big-endian value read. On a mismatch only slaveAddress stays
    // in the map.
    int calCrc = ModbusCRC.CRC16(crcBytes,crcBytes.length-2);
    if(crc!=calCrc){
      LOGGER.error("crcWrong,bytes:"+ByteUtil.bytesToHexString(crcBytes));
      return; 
    }
    BasePacket packet = null;
    String className = BasePacket.class.getPackage().getName()+".MBRTUPacket0x"+msgCode;
    try {
      packet =  (BasePacket) Class.forName(className).newInstance();
    } catch (Exception e) {
     LOGGER.error(e.getMessage(), e);
    }
    if(packet==null) return;
    packet.setPacketId(msgCode);
    packet.put("msgCode", msgCode);
    packet.unpack(tmpBytes);
    super.getParamMap().putAll(packet.getParamMap());
    
  }
}
