/*
 * Splits an inbound byte stream into frames that begin with the START byte and carry a big-endian
 * length field at offsets 2–3, which counts the whole frame. Bytes before the first START are
 * dropped and an oversized backlog is discarded. An incomplete frame stays in the buffer so the
 * cumulating decoder calls decode again once more bytes arrive.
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

public class Decoder extends ByteToMessageDecoder {

	public static final byte START = 0x7b;
	public static final byte END = 0x7b;
	private static final Logger logger = LoggerFactory.getLogger(Decoder.class);

	private static final int MIN_FRAME_LENGTH = 0x05;
	private static final int MAX_FRAME_LENGTH = 1024;

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in,
			List<Object> out) throws Exception {
		// Fewer than five bytes cannot hold a frame; returning without reading keeps them for the
		// next call.
		if (in.readableBytes() < MIN_FRAME_LENGTH) {
			return;
		}

		// More than MAX_FRAME_LENGTH pending bytes are all thrown away by moving the reader to the
		// writer index.
		if (in.readableBytes() > MAX_FRAME_LENGTH) {
			in.readerIndex(in.writerIndex());
			return;
		}
		int firstHead = in.indexOf(in.readerIndex(), in.writerIndex(),
				START);
		// With no START byte present, nothing can begin a frame, so every pending byte is dropped.
		if (firstHead < 0) {
			in.readerIndex(in.writerIndex());
			return;
		}
		in.readerIndex(firstHead);
		// The mark lets the reader return to the head byte after reading it, whether the frame is
		// emitted or must wait.
		in.markReaderIndex();
		if(in.readByte()==START){
				// 帧长度字段是整帧的长度(含头尾), 帧体中的0x7B不会截断帧
				int endIndex = in.readableBytes() < 3 ? -1 : firstHead + in.getUnsignedShort(firstHead + 2) - 1;
				if(endIndex>firstHead && endIndex<in.writerIndex()){
					in.resetReaderIndex();
					// The frame is copied into its own array, so the emitted buffer is independent
					// of the input buffer.
					byte[] messageBytes = new byte[endIndex + 1 - in.readerIndex()];
					in.readBytes(messageBytes);
					ByteBuf frame = Unpooled.wrappedBuffer(messageBytes);
					out.add(frame);
				}else{
					// Incomplete frame: the reader returns to the head so the same bytes are
					// parsed again on the next call; they are only logged here, not consumed.
					in.resetReaderIndex();
					byte[] tmp = new byte[in.writerIndex() - in.readerIndex()];
					in.getBytes(in.readerIndex(),tmp);
					logger.info("not yet: " + ByteUtil.bytesToHexString(tmp));
				}
		}else{
			in.skipBytes(in.readableBytes());
			//根据协议完成拆包
			ByteBuf slice = in.slice(in.readerIndex(),in.readableBytes());
			NextDecoder decoder = new NextDecoder(ByteOrder.BIG_ENDIAN, MAX_FRAME_LENGTH, 0x02, 2, 2, 0, false);
			Object object = decoder.decode(ctx, slice);
			if (object == null) {
				//没有解析出正确formemt, 到了这里有可能是根据frame length获得的长度frame是错误的
				logger.error("invalid frame: head and tail is valid, but field [frame length] invalid");
				return;
			}
			ByteBuf frame = (ByteBuf)object;
			//完成拆包操作
			in.skipBytes(frame.readableBytes());
			out.add(frame);
			
		}

	}

	/**
	 * Exposes LengthFieldBasedFrameDecoder's protected decode so it can be called directly on a
	 * slice.
	 */
	private class NextDecoder extends LengthFieldBasedFrameDecoder{

		public NextDecoder(ByteOrder byteOrder, int maxFrameLength,
				int lengthFieldOffset, int lengthFieldLength,
				int lengthAdjustment, int initialBytesToStrip,
				boolean failFast) {
			super(byteOrder, maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment,
					initialBytesToStrip, failFast);
		}
		
		@Override
		protected Object decode(ChannelHandlerContext ctx, ByteBuf in)
				throws Exception {
			return super.decode(ctx, in);
		}
		
	}
}
