/*
 * Builds the 0x01 request body and decodes its reply through the AbstractPacket key store: pack
 * reads startAddress and registerNum, while unpack fills registerValList with one 0 or 1 per bit
 * and stamps currentTime.
 */
package com.valdanix.modbus.rtu.protocol.packet;

import com.google.common.collect.Lists;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

/**
 * modbus读开关量数据 0x01 <p>Title: MBRTUPacket0x01.java</p>
 */
public class MBRTUPacket0x01 extends BasePacket {

	public MBRTUPacket0x01() {
		super ("01");
	}

	@Override
	public byte[] pack() {
		// Both values go out as big-endian shorts, so only their low 16 bits are sent.
		ByteBuf buf = Unpooled.buffer (4);

		buf.writeShort ( (Integer) super.get ("startAddress"));
		buf.writeShort ( (Integer) super.get ("registerNum"));

		byte[] bytes = new byte[4];

		buf.readBytes (bytes);

		return bytes;
	}

	@Override
	public void unpack (byte[] bytes) {
		ByteBuf buf = Unpooled.wrappedBuffer (bytes);

		List<Integer> valList = Lists.newArrayList();

		// 每个字节按低位到高位展开为8个开关量
		while (buf.readableBytes() > 0) {
			// Example: byte 0x05 gives 1,0,1,0,0,0,0,0. The list length is always a multiple of 8.
			short val = buf.readUnsignedByte();

			valList.add (judgeBit (val, 1));
			valList.add (judgeBit (val, 2));
			valList.add (judgeBit (val, 4));
			valList.add (judgeBit (val, 8));
			valList.add (judgeBit (val, 16));
			valList.add (judgeBit (val, 32));
			valList.add (judgeBit (val, 64));
			valList.add (judgeBit (val, 128));
		}

		super.put ("registerValList", valList);
		super.put ("currentTime", System.currentTimeMillis());
	}

	/**
	 * bit is a single-bit mask such as 16, not a bit position.
	 */
	private int judgeBit (short val, int bit) {
		if ( ( val & bit) > 0) {
			return 1;
		} else {
			return 0;
		}
	}
}
