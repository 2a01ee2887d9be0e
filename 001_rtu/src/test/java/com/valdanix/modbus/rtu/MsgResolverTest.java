/*
 * Checks how MsgResolver encodes cloud commands for devices. encode() runs msgToBuf and prints the
 * buffer as hex, and modbusOf() verifies the CRC and then cuts the Modbus frame out of that hex,
 * so the write tests compare only the Modbus part.
 */
package com.valdanix.modbus.rtu;

import static org.junit.Assert.assertEquals;

import com.valdanix.das.common.ByteUtil;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.modbus.rtu.util.ModbusCRC;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class MsgResolverTest {

    /** D7: the cloud's read command becomes a 0x89 frame carrying a Modbus 03 request with its CRC. */
    @Test
    public void readCommandIsFramedAsModbusRequest() {
        DeviceMsg msg = DeviceMsg.newMsgFromCloud();
        msg.setTargetDevice("MBRTU", "12345678901");
        msg.setMsgCode("89");
        msg.getParams().put("subMsgCode", "03");
        msg.getParams().put("deviceCode", "12345678901");
        msg.getParams().put("slaveAddress", 1);
        msg.getParams().put("startAddress", 0);
        msg.getParams().put("registerNum", 10);

        // Length 0x18 = 24 = 16 framing bytes + 6 request bytes + 2 CRC bytes. The request is
        // slave 01, function 03, start 0000, count 000A.
        assertEquals("7B890018" + ByteUtil.bytesToHexString(ByteUtil.getBytes("12345678901")) + "01030000000AC5CD7B",
                encode(msg));
    }

    /** Write commands: one coil as FF00, several coils packed low bit first, several registers. */
    @Test
    public void writeCommandsCarryTheirValues() {
        assertEquals("0105000CFF00", modbusOf(encode(write("05", "writeAddress", 12, "coilVal", 1))));
        // Ten coils from address 2 need two bytes. The first eight values set bits 0 and 7 (0x81),
        // and the last two set bit 1 (0x02).
        assertEquals("010F0002000A028102", modbusOf(encode(write("0F", "startAddress", 2, "registerNum", 10,
                "registerValList", Arrays.asList(1, 0, 0, 0, 0, 0, 0, 1, 0, 1)))));
        // Two registers with byte count 04; the values 7 and 256 are sent as 0007 and 0100.
        assertEquals("0110000000020400070100", modbusOf(encode(write("10", "startAddress", 0, "registerNum", 2,
                "registerValList", Arrays.asList(7, 256)))));
    }

    private static DeviceMsg write(String subMsgCode, Object... params) {
        DeviceMsg msg = DeviceMsg.newMsgFromCloud();
        msg.setMsgCode("89");
        msg.getParams().put("subMsgCode", subMsgCode);
        msg.getParams().put("deviceCode", "D");
        msg.getParams().put("slaveAddress", 1);
        for (int i = 0; i < params.length; i += 2) {
            msg.getParams().put((String) params[i], params[i + 1]);
        }
        return msg;
    }

    /** The Modbus frame inside an encoded 89 frame, its CRC checked and cut off. */
    private static String modbusOf(String frame) {
        // The first 30 hex digits are the 15 header bytes; the last 6 are the two CRC bytes and
        // the end marker.
        String modbus = frame.substring(30, frame.length() - 6);
        int crc = ModbusCRC.CRC16(ByteUtil.hexStringToBytes(modbus));
        assertEquals(String.format("%04X", crc), frame.substring(frame.length() - 6, frame.length() - 2));
        return modbus;
    }

    private static String encode(DeviceMsg msg) {
        ByteBuffer buf = new MsgResolver().msgToBuf(msg);
        // flip sets the limit to what msgToBuf wrote and the position to zero, so the bytes can be
        // read out.
        buf.flip();
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        return ByteUtil.bytesToHexString(bytes);
    }
}
