package com.valdanix.modbus.rtu.protocol;

/** 报文消息参数类型 */
public interface MsgParams {

	/** 协议类型*/
	public static final String PROTOCOL_TYPE = "protocolType";
	
	/** 设备编码*/
	public static final String DEV_CODE = "deviceCode";
	
	/** 消息类型编码*/
	public static final String MSG_CODE = "msgCode";
	
	/** 子消息类型编码*/
	public static final String SUB_MSG_CODE = "subMsgCode";
	
	/** slaveAddress*/
	public static final String SLAVE_ADDRESS = "slaveAddress";
	
	/** ip*/
	public static final String ADDRESS_IP = "ip";
	
	/** port*/
	public static final String ADDRESS_PORT = "port";
	
	/** 起始地址*/
	public static final String START_ADDRESS = "startAddress";
	
	/** 寄存器数量*/
	public static final String REGISTER_NUM = "registerNum";
	
	/** 寄存器值集合*/
	public static final String REGISTER_VAL_LIST = "registerValList";
	
	/** 对时时间*/
	public static final String CURRENT_TIME = "currentTime";
	
	/** 错误码*/
	public static final String ERR_CODE = "errorCode";
	
}
