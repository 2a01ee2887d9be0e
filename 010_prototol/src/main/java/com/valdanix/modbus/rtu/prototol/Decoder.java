/*
 * Cuts a Netty byte stream into frames that begin with START and hold their total length as a
 * big-endian unsigned short at offset 2. Bytes before the first START are dropped. A buffer over
 * 1024 bytes with no plausible frame at its head is discarded whole. The rest goes to a
 * length-field decoder built afresh on each call, so no state is carried from one call to the
 * next.
 */
package com.valdanix.modbus.rtu.prototol;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteOrder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Decoder extends ByteToMessageDecoder {
  public static final byte START = 0x7B;
  public static final byte END = 0x7B;

  private static final Logger logger = LoggerFactory.getLogger(Decoder.class);
  private final static int MIN_FRAME_LENGTH = 5;
  private final static int MAX_FRAME_LENGTH = 1024;

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
    // 不够最小长度
    if ((in.readableBytes()) < MIN_FRAME_LENGTH) {
      return;
    }

    // 超过最大长度时, 帧头处能切出完整帧则照常拆包, 否则全部丢弃
    int headLength = in.getUnsignedShort(in.readerIndex() + 2);
    if (in.readableBytes() > MAX_FRAME_LENGTH && (in.getByte(in.readerIndex()) != START
        || headLength < MIN_FRAME_LENGTH || headLength > MAX_FRAME_LENGTH)) {
      in.readerIndex(in.writerIndex());
      return;
    }

    // Bytes before the first START are skipped; with no START at all the whole buffer is consumed.
    int firstHead = in.indexOf(in.readerIndex(), in.writerIndex(), START);
    if (firstHead < 0) {
      in.readerIndex(in.writerIndex());
      return;
    }

    in.readerIndex(firstHead);
    in.markReaderIndex();

    if (in.getByte(in.readerIndex()) == START) {
      ByteBuf slice = in.slice(in.readerIndex(), in.readableBytes());
      // The adjustment of -4 cancels the 4 bytes up to the end of the length field, so the field
      // counts the whole frame: a value of 20 cuts a 20-byte frame.
      NextDecoder decoder = new NextDecoder(ByteOrder.BIG_ENDIAN, MAX_FRAME_LENGTH, 2, 2, -4, 0,
          false);
      Object object = decoder.decode(ctx, slice);
      if (object == null) {
        logger.error("invalid frame: head and tail is valid, but field [frame length] invalid");
      } else {
        ByteBuf frame = (ByteBuf) object;
        // The frame is a slice of slice, whose reader index is separate from in's, so in is
        // advanced by the frame length here. On null, in stays at the first START and is tried
        // again when more bytes arrive.
        in.skipBytes(frame.readableBytes());
        out.add(frame);
      }
    } else {
      in.skipBytes(in.readableBytes());
    }
  }

  private class NextDecoder extends LengthFieldBasedFrameDecoder {
    public NextDecoder(ByteOrder byteOrder, int maxFrameLength, int lengthFieldOffset,
        int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip, boolean failFast) {
      super(byteOrder, maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment,
          initialBytesToStrip, failFast);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
      return super.decode(ctx, in);
    }

  }
}
