/*
 * Converts between a wire frame and an AbstractPacket, using head, one message-code byte, a
 * big-endian two-byte total length, an 11-byte device code, the body and an END byte. decode
 * checks the length field and the tail byte and returns null when either is wrong. encode writes
 * the same layout from the packet id, its deviceCode parameter and its message body.
 */
package com.valdanix.modbus.rtu.prototol;

import com.valdanix.das.common.ByteUtil;
import com.valdanix.das.common.packet.AbstractPacket;
import com.valdanix.modbus.rtu.protocol.packet.BasePacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.nio.ByteBuffer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类是个抽象类，负责数据包的编码解码。
 * <p> 数据格式：起始符(1字节)_消息码(1字节)_长度(2字节)_设备编码(11字节)_内容_结束符(1字节)
 */
public abstract class FrameCodec {
	private static final Logger LOGGER = LoggerFactory.getLogger(FrameCodec.class);
	//返回最小长度
	private static final int MIN_IHDC_RES_FRAME_LENGTH = 0x10;

	/**
	 * 解码数据包
	 */
	public  AbstractPacket decode(ChannelHandlerContext ctx, ByteBuffer byteBuffer) {
		AbstractPacket packet = new BasePacket();
		byte[] tmpBytes = null;
		ByteBuf buf = Unpooled.wrappedBuffer(byteBuffer);
		String msgCode = null;
		//标记开始读取位置
		buf.markReaderIndex();
		// The head byte is read only to move past it; its value is not checked here.
		short start= buf.readByte();
		
		msgCode= ByteUtil.bytesToHexString(new byte[] { buf.readByte() });
		
		int dataLength = buf.readUnsignedShort();
		// Head, code and length (four bytes) are already read, so dataLength-4 bytes must remain.
		// A length under 16 leaves no room for the fixed fields and would make the body size
		// negative.
		if (dataLength < MIN_IHDC_RES_FRAME_LENGTH || buf.readableBytes() < dataLength - 4) {
			LOGGER.error(msgCode + " : frame length error, length field " + dataLength
					+ ", remaining " + buf.readableBytes());
			return null;
		}
		tmpBytes = new byte[11];
		buf.readBytes(tmpBytes);
		packet.put("deviceCode",ByteUtil.getAsciiString(tmpBytes).trim());
		//消息体长度为总长度减去16字节的固定部分
		tmpBytes = new byte[dataLength-MIN_IHDC_RES_FRAME_LENGTH];
		// Example: a length field of 20 gives a 4-byte body, since 1+1+2+11+4+1 = 20.
		buf.readBytes(tmpBytes);
		packet.setMessageBody(tmpBytes);
		byte end = buf.readByte();
		if(end != Decoder.END){
			LOGGER.error(packet.get("deviceCode").toString()+" : end error");
			return null;
		}
		packet.setPacketId(msgCode);
		packet.put("msgCode", msgCode);
		return packet;
	}

	/**
	 * 编码
	 */
	public ByteBuffer encode(AbstractPacket packet){
		byte[] content = packet.getMessageBody();
		Map<String,Object> paramMap = packet.getParamMap();
		// The length field counts the whole frame, so the 16 fixed bytes are added to the body
		// length, matching what decode expects.
		int frameLen = content.length+MIN_IHDC_RES_FRAME_LENGTH;
		ByteBuf byteBuf = Unpooled.buffer(frameLen);
		byteBuf.writeByte(Decoder.START);
		// 消息码
		String msgCode = packet.getPacketId();
		byteBuf.writeBytes(ByteUtil.hexStringToBytes(msgCode));
		byteBuf.writeShort(content.length+MIN_IHDC_RES_FRAME_LENGTH);
		byte[] bytes = ByteUtil.getBytes(paramMap.get("deviceCode").toString());
		// The device code is cut to 11 bytes or padded with zero bytes, so its field is always
		// exactly the 11 bytes decode reads.
		if(bytes.length > 11){
			byte[] tmp = new byte[11];
			System.arraycopy(bytes, 0, tmp, 0, 11);
			byteBuf.writeBytes(tmp);
		}else {
			byteBuf.writeBytes(bytes);
			for (int i = bytes.length; i < 11; i++) {
				byteBuf.writeByte(0x00);
			}
		}
		byteBuf.writeBytes(content);
		byteBuf.writeByte(Decoder.END);
		ByteBuffer byteBuffer = byteBuf.nioBuffer();
		// Position is left at the limit, so a caller must flip or rewind the buffer before reading
		// the frame from it.
		byteBuffer.position(byteBuffer.limit());
		return byteBuffer;
	}

}
