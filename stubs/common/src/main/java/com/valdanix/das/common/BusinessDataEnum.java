/*
 * Stand-in for the maker's business tags carried by device messages.
 */
package com.valdanix.das.common;

public enum BusinessDataEnum {
    REGISTER_VAL, SET_VAL_RES, MODBUS_CMD_RES
}
