/*
 * Last command send time (ms) of each device id, read by CmdSendService to pace its commands.
 */
package com.valdanix.modbus.rtu.data.cache;

import org.springframework.stereotype.Component;

@Component
public class CmdSendTimeCache extends LongValueCache {
}
