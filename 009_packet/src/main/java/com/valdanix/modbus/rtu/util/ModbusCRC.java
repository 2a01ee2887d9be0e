/*
 * The two-argument form checksums only a prefix, which lets callers fill trailing CRC slots; for
 * example, 01 03 00 00 00 0A gives 0xC5CD.
 */
package com.valdanix.modbus.rtu.util;

/**
 * Modbus CRC-16 (初值0xFFFF, 多项式0xA001), 高低字节已交换: writeShort写出时低字节在前
 */
public class ModbusCRC {

	public static int CRC16(byte[] bytes) {
		return CRC16(bytes, bytes.length);
	}

	public static int CRC16(byte[] bytes, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= bytes[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				if ((crc & 0x0001) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc >>= 1;
				}
			}
		}
		return ((crc & 0xFF) << 8) | (crc >> 8);
	}
}
