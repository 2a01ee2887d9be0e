/*
 * Splits a DTU connection's byte stream into frames for the rest of the Netty pipeline, each one
 * passed on as a wrapped byte array. Each call looks at the front of the accumulated buffer and
 * emits at most one frame. That frame is a one-byte heartbeat, a 21-byte login record, or a Modbus
 * RTU frame whose length comes from its function code. An incomplete frame is left in the buffer,
 * apart from a leading 0xff byte, so ByteToMessageDecoder calls again once more data arrives.
 */
package com.valdanix.modbus.rtu.protocol;

import com.valdanix.das.common.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dtu支持两种配置<br>
 * 1.数据封装成完整modbus数据包<br>
 * 2.dtu默认配置<br>
 *
 */
public class Decoder extends ByteToMessageDecoder {
    private static final Logger LOGGER = LoggerFactory.getLogger(Decoder.class);

    public static final byte[] LOGIN_HEADER = new byte[] { (byte) 't', (byte) 'e', (byte) 's', (byte) 't' };
    public static final byte[] HEART_BEAT = new byte[] { (byte) 0xfe };

    /** 最大记录长度,超过后磨灭数据 */
    private static final int MAX_FRAME_LENGTH = 1024;
    /**
     * Shortest Modbus frame handled here: address, function code, one data byte and two CRC bytes.
     */
    private static final int MODBUS_MIN_FRAME_LENGTH = 5;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        int readableBytes = in.readableBytes();
        // Once 1024 or more bytes are buffered, all of them are drained and logged and nothing is
        // emitted, so the buffer cannot grow without limit.
        if (readableBytes >= MAX_FRAME_LENGTH) {
            byte[] buf = new byte[in.writerIndex() - in.readerIndex()];
            in.readBytes(buf);
            LOGGER.error("exceed max length[{}], drop data[{}]", MAX_FRAME_LENGTH, ByteUtil.bytesToHexString(buf));
            return;
        }

        in.markReaderIndex();
        byte[] tmpBytes = null;

        // HEART_BEAT
        if (readableBytes >= 1) {
            tmpBytes = new byte[1];
            in.getBytes(in.readerIndex(), tmpBytes);
            // A leading 0xfe byte is forwarded alone as a heartbeat; any bytes after it wait for
            // the next call.
            if (Arrays.equals(tmpBytes, HEART_BEAT)) {
                tmpBytes = new byte[1];
                in.readBytes(tmpBytes);
                out.add(Unpooled.wrappedBuffer(tmpBytes));
                LOGGER.info("DTU HEART BEAT");
                return;
            }
        }

        // LOGIN
        if (readableBytes >= 21) {
            tmpBytes = new byte[4];
            in.getBytes(in.readerIndex(), tmpBytes);
            // A login record is the four LOGIN_HEADER bytes plus 17 more, and it is only matched
            // once all 21 are buffered.
            if (Arrays.equals(tmpBytes, LOGIN_HEADER)) {
                tmpBytes = new byte[21];
                in.readBytes(tmpBytes);
                out.add(Unpooled.wrappedBuffer(tmpBytes));
                LOGGER.info("DTU LOGIN");
                return;
            }
        }

        if (readableBytes >= MODBUS_MIN_FRAME_LENGTH) {
            in.resetReaderIndex();

            // 跳过0xff前缀字节
            if (in.getUnsignedByte(in.readerIndex()) == 0xff) {
                // The 0xff prefix stays consumed even if the frame after it is incomplete, so the
                // next call starts at the address byte.
                in.readByte();
            }

            // -- 查看从站地址是否LOGIN_HEADER
            if (in.getUnsignedByte(in.readerIndex()) == LOGIN_HEADER[0]) {
                // A buffer starting with the login header's first byte is kept while at most 21
                // bytes remain; beyond that everything is drained.
                if (in.readableBytes() > 21) {
                    tmpBytes = new byte[in.readableBytes()];
                    in.readBytes(tmpBytes);
                    LOGGER.info("drop data :" + ByteUtil.bytesToHexString(tmpBytes));
                }

                byte[] buf = new byte[in.writerIndex() - in.readerIndex()];
                in.getBytes(in.readerIndex(), buf);
                LOGGER.info("not yet: " + ByteUtil.bytesToHexString(buf));
                return;
            }

            int msgCode = in.getUnsignedByte(in.readerIndex() + 1);

            // 0x01,0x02,0x03 or 0x04 数据格式
            // 从站号(0xDA(重定义)) 响应功能码 数据域长度（字节数）N 数据域（4*N或8*N个字节） CRC校验
            if (msgCode >= 0x01 && msgCode <= 0x04) {
                int dataLength = in.getUnsignedByte(in.readerIndex() + 2); // N
                // The length is N data bytes plus address, function code, N itself and two CRC
                // bytes; a 0x03 reply with N = 4 is cut only once 4 + 5 = 9 bytes are buffered.
                if (in.readableBytes() >= dataLength + 5) {
                    byte[] messageBytes = new byte[dataLength + 5];
                    in.readBytes(messageBytes);
                    ByteBuf frame = Unpooled.wrappedBuffer(messageBytes);
                    out.add(frame);
                } else {
                    byte[] buf = new byte[in.writerIndex() - in.readerIndex()];
                    in.getBytes(in.readerIndex(), buf);
                    LOGGER.info("not yet: " + ByteUtil.bytesToHexString(buf));
                }
                // 请求功能码：0x05或0x06或0x07或0x0F或0x10
                // 数据格式：
                // 从站号(0xDA(重定义)) 请求功能码 数据域（4个字节, 0x07为1个字节） CRC校验
            } else if (msgCode == 0x05 || msgCode == 0x06 || msgCode == 0x07 || msgCode == 0x10 || msgCode == 0x0F) {
                // Write requests have a fixed length: 0x07 carries one data byte for 5 in all, and
                // the others carry four for 8.
                int frameLength = msgCode == 0x07 ? 5 : 8;
                if (in.readableBytes() >= frameLength) {
                    byte[] messageBytes = new byte[frameLength];
                    in.readBytes(messageBytes);
                    ByteBuf frame = Unpooled.wrappedBuffer(messageBytes);
                    out.add(frame);
                } else {
                    byte[] buf = new byte[in.writerIndex() - in.readerIndex()];
                    in.getBytes(in.readerIndex(), buf);
                    LOGGER.info("not yet: " + ByteUtil.bytesToHexString(buf));
                }
            } else if ((msgCode >= 0x81 && msgCode <= 0x87) || msgCode == 0x8F || msgCode == 0x90) {
                // 异常
                // 从站号(0xDA(重定义)) 异常响应功能码 异常码 CRC校验
                if (in.readableBytes() >= 5) {
                    byte[] messageBytes = new byte[5];
                    in.readBytes(messageBytes);
                    ByteBuf frame = Unpooled.wrappedBuffer(messageBytes);
                    out.add(frame);
                } else {
                    byte[] buf = new byte[in.writerIndex() - in.readerIndex()];
                    in.getBytes(in.readerIndex(), buf);
                    LOGGER.info("not yet: " + ByteUtil.bytesToHexString(buf));
                }
            } else {
                // With an unknown function code the frame end cannot be found, so all buffered
                // bytes are discarded.
                tmpBytes = new byte[in.readableBytes()];
                in.readBytes(tmpBytes);
                LOGGER.info("drop data :" + ByteUtil.bytesToHexString(tmpBytes));
            }

        }

    }
}
