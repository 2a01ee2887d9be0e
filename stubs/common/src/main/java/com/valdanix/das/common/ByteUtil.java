/*
 * Stand-in for the maker's byte helpers: upper-case hex strings and ASCII text.
 */
package com.valdanix.das.common;

import java.nio.charset.StandardCharsets;

public class ByteUtil {
    public static final byte[] EMPTY_BYTE = new byte[0];

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String getAsciiString(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
