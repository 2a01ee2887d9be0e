package com.valdanix.modbus.rtu;

import static org.junit.Assert.assertEquals;

import com.valdanix.das.common.ByteUtil;
import com.valdanix.das.msg.DeviceMsg;

import java.nio.ByteBuffer;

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

        ByteBuffer buf = new MsgResolver().msgToBuf(msg);
        buf.flip();
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);

        assertEquals("7B890018" + ByteUtil.bytesToHexString(ByteUtil.getBytes("12345678901")) + "01030000000AC5CD7B",
                ByteUtil.bytesToHexString(bytes));
    }
}
