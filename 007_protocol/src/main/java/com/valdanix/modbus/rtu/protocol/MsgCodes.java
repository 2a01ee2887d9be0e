/*
 * Holds message type codes as string constants, mostly two hex digits; some values repeat across
 * constants, such as "03" for both UP_LOGIN and UP_WR_REGISTER, and "82" for both UP_LOGOFF and
 * UP_DISCRETE_VAL_ERR.
 */
package com.valdanix.modbus.rtu.protocol;

/** 报文消息编码类型 */
public interface MsgCodes {

	/** 登录*/
	public static final String UP_LOGIN = "03";
	
	/** 登录返回*/
	public static final String UP_LOGIN_RES = "83";
	
	/** 心跳上报*/
	public static final String UP_HEART_BEAT = "01";
	
	/** 心跳上报返回*/
	public static final String UP_HEART_BEAT_RES = "81";
	
	/** 注销*/
	public static final String UP_LOGOFF = "82";
	
	/** 注销应答*/
	public static final String UP_LOGOFF_RES = "02";
	
	/** 离散数据上报*/
	public static final String UP_DISCRETE_VAL = "02";
	
	/** 离散数据上报异常*/
	public static final String UP_DISCRETE_VAL_ERR = "82";
	
	/** 读寄存器上报*/
	public static final String UP_R_REGISTER = "04";
	
	/** 读寄存器上报异常*/
	public static final String UP_R_REGISTER_ERR = "84";
	
	/** 设置寄存器上报*/
	public static final String UP_WR_REGISTER = "03";
	
	/** 设置寄存器上报异常*/
	public static final String UP_WR_REGISTER_ERR = "83";
	
	/** 下发透传*/
	public static final String DOWN_TRANS = "89";
	
	/** 下发透传应答*/
	public static final String DOWN_TRANS_RES = "09";
	
	/**
	 * Four characters long, unlike the two-digit codes above, so it can never equal any of them.
	 */
	public static final String CLOSE_CHANNEL = "9999";
	
	
}
