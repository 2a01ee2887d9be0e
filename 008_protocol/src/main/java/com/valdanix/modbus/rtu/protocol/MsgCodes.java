/*
 * String constants for message types: two-hex-digit function codes for login, heartbeat, logoff,
 * Modbus reads and writes and pass-through, plus two letter markers. Some values repeat across
 * groups, so a code alone does not identify a message without knowing its group.
 */
package com.valdanix.modbus.rtu.protocol;

public interface MsgCodes {

    //登录
    public static final String UP_LOGIN = "03";

    /**
     * The reply code is the request code with the high bit set: 0x03 + 0x80 = 0x83.
     */
    public static final String UP_LOGIN_RES = "83";

    //心跳
    public static final String UP_HEART_BEAT = "01";

    public static final String UP_HEART_BEAT_RES = "81";

    //登出
    public static final String UP_LOGOFF = "82";
    public static final String UP_LOGOFF_RES = "02";


    //读取线圈状态
    public static final String UP_COIL_VAL = "01";
    public static final String UP_COIL_VAL_ERR = "81";

    //读取离散输入状态
    public static final String UP_DISCRETE_VAL = "02";
    public static final String UP_DISCRETE_VAL_ERR = "82";

    //读取输入寄存器
    public static final String UP_R_REGISTER = "04";
    public static final String UP_R_REGISTER_ERR = "84";

    //读取保持寄存器
    public static final String UP_WR_REGISTER = "03";
    public static final String UP_WR_REGISTER_ERR = "83";

    //写单个线圈
    public static final String DOWN_W_COIL = "05";
    public static final String DOWN_W_COIL_ERR = "85";

    //写单个寄存器
    public static final String DOWN_W_REGISTER = "06";
    public static final String DOWN_W_REGISTER_ERR = "86";

    //写多个线圈
    public static final String DOWN_W_COILS = "0F";
    /**
     * The error code is the write code plus 0x80: 0x0F + 0x80 = 0x8F, and 0x10 + 0x80 = 0x90
     * below.
     */
    public static final String DOWN_W_COILS_ERR = "8F";

    //写多个寄存器
    public static final String DOWN_W_REGISTERS = "10";
    public static final String DOWN_W_REGISTERS_ERR = "90";

    //透传
    public static final String DOWN_TRANS = "89";
    public static final String DOWN_TRANS_RES = "09";

    //断开连接
    public static final String CLOSE_CHANNEL = "9999";


    //---------------------------------------
    //心跳消息标识
    public static final String HEART_BEAT = "HB";

    /**
     * "HB" and "LG" contain letters that are not hex digits, so they never equal any two-hex-digit
     * code above.
     */
    public static final String LOGIN = "LG";


    //modbus报文数据
    public static final String MODBUS_DATA = "modbus_data";
}
