/*
 * Converts between frame bytes and packets. decode reads a start byte, a one-byte message code,
 * the total frame length, an 11-byte device code, the body and an end byte, and encode writes the
 * same layout back. Decoded packets carry the message code as hex text, both as packet id and
 * under msgCode, with the trimmed device code under deviceCode. A length that does not fit or a
 * wrong end byte logs the whole frame in hex and yields null.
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
 * 消息解码器和编码器
 */
public abstract class FrameCodec {
  private static final Logger LOGGER = LoggerFactory.getLogger(FrameCodec.class);
  /**
   * 最小长度:消息头+消息编码+帧长度+设备编码+消息尾
   */
  private static final int MIN_IHDC_RES_FRAME_LENGTH =
      1 + 1 + 2 + 11 + 1;

  public AbstractPacket decode(ChannelHandlerContext ctx, ByteBuffer byteBuffer) {
    AbstractPacket packet = new BasePacket();// 包对象
    ByteBuf buf = Unpooled.wrappedBuffer(byteBuffer);
    // Marked so the error paths can rewind and log the complete frame.
    buf.markReaderIndex();
    String msgCode = null;
    // 消息头
    short start = buf.readByte();
    // 获取协议类型
    msgCode = ByteUtil.bytesToHexString(new byte[] {buf.readByte()});
    // 帧长度
    int dataLength = buf.readUnsignedShort();
    // 设备编码
    byte[] tmpBytes = new byte[11];
    buf.readBytes(tmpBytes);
    packet.put("deviceCode", ByteUtil.getAsciiString(tmpBytes).trim());

    // 消息体
    int bodyLength = dataLength - MIN_IHDC_RES_FRAME_LENGTH;
    // One readable byte is held back for the end marker; a frame length under 16 gives a negative
    // body length and is rejected.
    if (bodyLength < 0 || bodyLength > buf.readableBytes() - 1) {
      buf.resetReaderIndex();
      byte[] tempBytes = new byte[buf.readableBytes()];
      buf.readBytes(tempBytes);
      LOGGER.error(ByteUtil.bytesToHexString(tempBytes) + " : frame length error");
      return null;
    }
    tmpBytes = new byte[bodyLength];
    buf.readBytes(tmpBytes);
    packet.setMessageBody(tmpBytes);
    // 消息尾
    byte end = buf.readByte();
    if (end != Decoder.END) {
      buf.resetReaderIndex();
      byte[] tempBytes = new byte[buf.readableBytes()];
      buf.readBytes(tempBytes);
      LOGGER.error(ByteUtil.bytesToHexString(tempBytes) + " : end error");
      return null;
    }
    packet.setPacketId(msgCode);
    packet.put("msgCode", msgCode);
    return packet;
  }

  public ByteBuffer encode(AbstractPacket packet) {
    byte[] content = packet.getMessageBody();
    int contentLen = content.length;
    Map<String, Object> paramMap = packet.getParamMap();
    // 总长度 = 起始符1+消息编号1+帧长度2+设备编码11+结束符1+内容
    int frameLen = MIN_IHDC_RES_FRAME_LENGTH + contentLen;
    ByteBuf byteBuf = Unpooled.buffer(frameLen);
    byteBuf.writeByte(Decoder.START);// 1 起始符
    // 2 消息编号
    String msgCode = packet.getPacketId();
    byteBuf.writeBytes(ByteUtil.hexStringToBytes(msgCode));
    byteBuf.writeShort(content.length + MIN_IHDC_RES_FRAME_LENGTH);// 帧长度(1+1+2+11+1+消息体)
    // 3 设备编码 ---11
    byte[] bytes = ByteUtil.getBytes(paramMap.get("deviceCode").toString());
    // The device code is cut or zero-padded to exactly 11 bytes, so "ABC" takes 3 bytes plus 8
    // zeros.
    if (bytes.length > 11) {
      byte[] tmp = new byte[11];
      System.arraycopy(bytes, 0, tmp, 0, 11);
      byteBuf.writeBytes(tmp);
    } else {
      byteBuf.writeBytes(bytes);
      for ( int i = bytes.length; i < 11; i++) {
        byteBuf.writeByte(0);
      }
    }
    // 7 数据内容 n
    byteBuf.writeBytes(content);
    // 6 结束符 1
    byteBuf.writeByte(Decoder.END);
    ByteBuffer byteBuffer = byteBuf.nioBuffer();
    // The position is moved to the limit, so the returned buffer shows no remaining bytes until
    // the caller flips or rewinds it.
    byteBuffer.position(byteBuffer.limit());
    return byteBuffer;
  }

}
