/*
 * Splits a Netty byte stream into frames that begin with the START byte, using the two-byte
 * big-endian length at offset 2 to find each frame's end. decode waits while fewer than five bytes
 * are buffered and drops everything once more than 1024 pile up. It discards bytes before the
 * first START and emits a copy of a frame once all its bytes have arrived; otherwise the reader
 * index stays on that START so a later call retries.
 */
package com.valdanix.modbus.rtu.prototol;

import com.valdanix.das.common.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteOrder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits incoming bytes into frames that start and end with 0x7B.
 */
public class Decoder extends ByteToMessageDecoder {
	
	public final static byte START = 0x7B;
	public final static byte END = 0x7B;
    private static final Logger logger = LoggerFactory.getLogger(Decoder.class);

    private static final int MIN_FRAME_LENGTH = 5;
    private static final int MAX_FRAME_LENGTH = 1024;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Returning without reading keeps the bytes, so ByteToMessageDecoder calls again once more
        // data arrives.
        if (in.readableBytes() < MIN_FRAME_LENGTH) {
            return;
        }

        if (in.readableBytes() > MAX_FRAME_LENGTH) {
            //skip all readable bytes
            in.readerIndex(in.writerIndex());
            return;
        }

        // Bytes before the first START cannot belong to a frame, so they are consumed; with no
        // START at all the whole buffer is dropped.
        int firstHead = in.indexOf(in.readerIndex(), in.writerIndex(), START);
        if (firstHead < 0) {
            in.readerIndex(in.writerIndex());
            return;
        }
        in.readerIndex(firstHead);
        in.markReaderIndex();

        if (in.readByte() == START) {
            // The frame length field, two bytes after the code, counts the whole frame with both
            // markers, so a 0x7B inside the body does not end the frame.
            int endIndex = in.readableBytes() < 3 ? -1 : firstHead + in.getUnsignedShort(firstHead + 2) - 1;
            // A frame is emitted only when its last byte is already buffered; otherwise the reset
            // leaves the START as the next byte read, so the whole frame is retried.
            if (endIndex > firstHead && endIndex < in.writerIndex()) {
                in.resetReaderIndex();
                byte[] messageBytes = new byte[endIndex + 1 - in.readerIndex()];
                in.readBytes(messageBytes);
                ByteBuf frame = Unpooled.wrappedBuffer(messageBytes);
                out.add(frame);
            } else {
                //not yet
                in.resetReaderIndex();
                byte[] messageBytes = new byte[in.writerIndex() - in.readerIndex()];
                in.getBytes(in.readerIndex(), messageBytes);
                logger.info("not yet: " + ByteUtil.bytesToHexString(messageBytes));
            }
        } else {    //skip all bytes
            in.skipBytes(in.readableBytes());
            
             ByteBuf frameResult;
             
             ByteBuf byteBuf = in.slice(in.readerIndex(), in.readableBytes());
             NextDecoder decoder = new NextDecoder(ByteOrder.BIG_ENDIAN, MAX_FRAME_LENGTH, 2, 2, 2, 0, false);
             Object object = decoder.decode(ctx, byteBuf);
             if (object == null) {
                 logger.error("invalid frame: head and tail is valid, but field [frame length] invalid");
                 return;
             }
             frameResult = (ByteBuf) object;
             in.skipBytes(frameResult.readableBytes());
             out.add(frameResult);
        }
    }

    /**
     * The subclass only widens access to the protected length-field decode, so it can be called
     * directly on a slice.
     */
    private class NextDecoder extends LengthFieldBasedFrameDecoder {
        public NextDecoder(ByteOrder byteOrder, int maxFrameLength, int lengthFieldOffset, int lengthFieldLength,
                           int lengthAdjustment, int initialBytesToStrip, boolean failFast) {
            super(byteOrder, maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip, failFast);
        }

        @Override
        protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
            return super.decode(ctx, in);
        }
    }
}
