/*
 * Turns decoded frames into MsgWrap records and builds outgoing Modbus RTU frames from IMsg
 * objects. decode classifies a frame as heartbeat, login or Modbus data, and drops Modbus data
 * whose CRC does not match. Subclasses implement onDecodeMsg to turn a MsgWrap into messages and
 * onEncodeMsg to supply the bytes between function code and CRC. encode wraps those bytes with the
 * address, the function code and the CRC.
 */
package com.valdanix.modbus.rtu.protocol;

import com.valdanix.das.common.ByteUtil;
import com.valdanix.das.msg.IMsg;
import com.valdanix.modbus.rtu.util.ModbusCRC;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据打包<br>
 *
 */
public abstract class FrameCodec {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FrameCodec.class);
	
	private static final ByteOrder ORDER = ByteOrder.BIG_ENDIAN;
	
	protected List<IMsg> decode(ChannelHandlerContext ctx, ByteBuffer buf) {
		buf.order(ORDER);
		MsgWrap wrap = matchedFrame(buf);
		if(wrap == null) {
			return null;
		}
		return onDecodeMsg(ctx, wrap);
	}
	
	/**
	 * 匹配协议帧
	 */
	private MsgWrap matchedFrame(ByteBuffer byteBuffer) {
		// Classification goes by size: a lone byte is a heartbeat, 21 bytes starting with the
		// login header's first byte a login, and anything else Modbus.
		ByteBuf byteBuf = Unpooled.wrappedBuffer(byteBuffer);
		if(byteBuf.readableBytes() == 1) {
			return matchedHeartBeat(byteBuf);
		} else if(byteBuf.readableBytes() == 21 && byteBuf.getByte(byteBuffer.position()) == Decoder.LOGIN_HEADER[0]) {
			return matchedLogin(byteBuf);
		} else {
			return matchedFrameBy0xDA(byteBuf);
		}
	}
	
	private MsgWrap matchedHeartBeat(ByteBuf byteBuf) {
		MsgWrap wrap = new MsgWrap();
		wrap.setFunCode("HB");
		byte[] data = new byte[byteBuf.readableBytes()];
		byteBuf.readBytes(data, 0, data.length);
		wrap.setData(data);
		return wrap;
	}
	
	private MsgWrap matchedLogin(ByteBuf byteBuf) {
		MsgWrap wrap = new MsgWrap();
		wrap.setFunCode("LG");
		byte[] data = new byte[byteBuf.readableBytes()];
		byteBuf.readBytes(data, 0, data.length);
		wrap.setData(data);
		return wrap;
	}
	
	/**
	 * 匹配以0xDA打头的协议帧
	 */
	private MsgWrap matchedFrameBy0xDA(ByteBuf byteBuf) {
		MsgWrap wrap = new MsgWrap();
		wrap.setFunCode("modbus_data");
		
		// The whole frame is copied before parsing because the CRC covers every byte except its
		// own two.
		byte[] crcBytes = new byte[byteBuf.readableBytes()];
		byteBuf.getBytes(byteBuf.readerIndex(), crcBytes);
		
		int slaveAddress = byteBuf.readUnsignedByte();
		wrap.setSlaveAddress(slaveAddress);
		
		byte[] tmpByte = new byte[1];
		byteBuf.readBytes(tmpByte);
		
		String msgCode = ByteUtil.bytesToHexString(tmpByte);
		wrap.setMsgCode(msgCode);
		
		// The data length depends on the function code: N read from the frame for 0x01-0x04, four
		// bytes for 0x05, 0x06, 0x0F and 0x10, and otherwise one byte, as for 0x07 and exception
		// codes.
		if(msgCode.equals("01") || msgCode.equals("02") || msgCode.equals("03") || msgCode.equals("04")) {
			int dataLength = byteBuf.readUnsignedByte(); // N
			tmpByte = new byte[dataLength];
		} else if(msgCode.equals("05") || msgCode.equals("06") || msgCode.equals("0F") || msgCode.equals("10")) {
			tmpByte = new byte[4];
		} else {
			tmpByte = new byte[1];
		}
		byteBuf.readBytes(tmpByte);
		wrap.setData(tmpByte);

		// The CRC is read big-endian, matching writeShort in encode; for a 9-byte 0x03 frame it is
		// computed over the first 7 bytes.
		int crc = byteBuf.readUnsignedShort();
		int calCrc = ModbusCRC.CRC16(crcBytes, crcBytes.length - 2);
		if(crc != calCrc) {
			LOGGER.error("crcWrong,bytes:" + ByteUtil.bytesToHexString(crcBytes));
			return null;
		}
		return wrap;
	}
	
	protected abstract List<IMsg> onDecodeMsg(ChannelHandlerContext ctx, MsgWrap wrap);
	
	public ByteBuffer encode(IMsg msg) {
		String msgCode = msg.getMsgCode();

		Map<String, Object> paramMap = msg.getParams();
		// A missing slaveAddress param throws NullPointerException, and a non-numeric one throws
		// NumberFormatException.
		int slaveAddress = Integer.parseInt(paramMap.get("slaveAddress").toString());
		
		ByteBuf buf = Unpooled.buffer();
		buf.writeByte(slaveAddress);
		buf.writeBytes(ByteUtil.hexStringToBytes(msgCode));
		
		byte[] content = onEncodeMsg(msg);
		if(content == null) {
			return null;
		}
		buf.writeBytes(content);
		
		byte[] tempBytes = new byte[buf.readableBytes()];
		buf.getBytes(buf.readerIndex(), tempBytes);
		
		int crc = ModbusCRC.CRC16(tempBytes);
		buf.writeShort(crc);
		
		ByteBuffer byteBuffer = buf.nioBuffer();
		// The buffer comes back with its position at the limit, so a caller must flip or rewind it
		// before reading.
		byteBuffer.position(byteBuffer.limit());
		return byteBuffer;
	}
	
	protected abstract byte[] onEncodeMsg(IMsg msg);
	
	/**
	 * For Modbus data, data holds only the payload without address, code, length byte or CRC; for
	 * heartbeat and login it holds the whole frame.
	 */
	protected class MsgWrap {
		private String funCode;
		private String msgCode;
		private int slaveAddress;
		private byte[] data;
		public String getFunCode() {
			return funCode;
		}
		public void setFunCode(String funCode) {
			this.funCode = funCode;
		}
		public byte[] getData() {
			return data;
		}
		public void setData(byte[] data) {
			this.data = data;
		}
		public int getSlaveAddress() {
			return slaveAddress;
		}
		public void setSlaveAddress(int slaveAddress) {
			this.slaveAddress = slaveAddress;
		}
		public String getMsgCode() {
			return msgCode;
		}
		public void setMsgCode(String msgCode) {
			this.msgCode = msgCode;
		}
	}
}
