/*
 * Receipt time (ms) of each write reply, keyed as ModbusDataService and getCmdSendRes build it.
 */
package com.valdanix.modbus.rtu.data.cache;

import org.springframework.stereotype.Component;

@Component
public class CmdResCache extends LongValueCache {
}
