/*
 * Declares one constant string, a colon-terminated prefix for interval keys.
 */
package com.valdanix.modbus.rtu.protocol;

public interface CcsKey {
    public static final String INTERVAL_CCS_KEY_HEAD = "modbus:device:interval:";
}
