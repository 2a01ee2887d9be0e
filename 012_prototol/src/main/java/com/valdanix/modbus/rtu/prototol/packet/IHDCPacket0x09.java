/*
 * Parses one Modbus RTU frame by reading the slave address, function code and content, then
 * checking the CRC16 over all but the trailing two bytes. It hands the content to the packet class
 * named after the function code and copies that packet's parameters into this one.
 */
package com.valdanix.modbus.rtu.prototol.packet;

import com.valdanix.das.common.ByteUtil;
import com.valdanix.modbus.rtu.protocol.packet.BasePacket;
import com.valdanix.modbus.rtu.util.ModbusCRC;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IHDCPacket0x09 extends BasePacket {
	Logger LOGGER = LoggerFactory.getLogger(IHDCPacket0x09.class);

	public IHDCPacket0x09() {
		super("09");
	}

	@Override
	public void unpack(byte[] bytes) {
		ByteBuf buf = Unpooled.wrappedBuffer(bytes);
		// The whole frame is copied before reading, so the CRC can be recomputed over it
		// afterwards.
		byte[] crcBytes = new byte[buf.readableBytes()];
		buf.getBytes(buf.readerIndex(), crcBytes);
		put("slaveAddress", buf.readUnsignedByte()); // 取从机地址
		String msgCode = ByteUtil.bytesToHexString(new byte[] { buf.readByte() });// 取功能码
		byte[] tmpBytes = null;
		// Function codes with the high bit set are Modbus exception replies, which carry one
		// exception byte and no length byte.
		if (msgCode.equals("84") || msgCode.equals("83") || msgCode.equals("82")) {
			tmpBytes = new byte[1];
		} else {
			int dataLength = buf.readUnsignedByte(); // 取内容长度
			tmpBytes = new byte[dataLength];
		}
		buf.readBytes(tmpBytes); // 取内容
		int crc = buf.readUnsignedShort();// 取校验码
		int calCrc = ModbusCRC.CRC16(crcBytes, crcBytes.length - 2);
		if (crc != calCrc) {
			LOGGER.error("crcWrong,bytes:" + ByteUtil.bytesToHexString(crcBytes));
			return;
		}
		BasePacket packet = null;
		String className = BasePacket.class.getPackage().getName() + ".MBRTUPacket0x" + msgCode;
		try {
			packet = (BasePacket) Class.forName(className).newInstance();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		// If the class is missing or cannot be built, the method returns with only slaveAddress
		// stored.
		if (packet == null) {
			return;
		}
		packet.setPacketId(msgCode);
		packet.put("msgCode", msgCode);
		packet.unpack(tmpBytes);
		super.getParamMap().putAll(packet.getParamMap());
	}
}
