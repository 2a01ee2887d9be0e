/*
 * Contract for reading and changing a stored integer interval setting.
 */
package com.valdanix.modbus.rtu.data.service;

/**
 * 指令下发
 *
 */

public interface ICmdSendService {

	/**
	 * Takes a boxed Integer, so callers can pass null.
	 */
	void setInterval(Integer interval);
	
	Integer getInterval();
}
