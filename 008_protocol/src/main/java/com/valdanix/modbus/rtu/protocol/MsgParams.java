/*
 * Constant field-name strings for message parameters such as device code, message codes, slave
 * address, register range and values, time and error code.
 */
package com.valdanix.modbus.rtu.protocol;

public interface MsgParams {

    public static final String PROTOCOL_TYPE = "protocolType";

    public static final String DEV_CODE = "deviceCode";

    public static final String MSG_CODE = "msgCode";

    public static final String SUB_MSG_CODE = "subMsgCode";

    public static final String SLAVE_ADDRESS = "slaveAddress";

    public static final String ADDRESS_IP = "ip";

    public static final String ADDRESS_PORT = "port";

    // 寄存器起始地址
    public static final String START_ADDRESS = "startAddress";

    // 寄存器数量
    public static final String REGISTER_NUM = "registerNum";

    // 寄存器值列表
    public static final String REGISTER_VAL_LIST = "registerValList";


    //当前时间
    public static final String CURRENT_TIME = "currentTime";


    //操作错误码
    public static final String ERR_CODE = "errorCode";


    /**
     * These three names hold one write target and its value, while START_ADDRESS, REGISTER_NUM and
     * REGISTER_VAL_LIST give a register range.
     */
    public static final String WRITE_ADDRESS = "writeAddress";

    public static final String COIL_VAL = "coilVal";

    public static final String REGISTER_VAL = "registerVal";



}
