/*
 * Stand-in for the maker's message publishing service message.
 */
package com.valdanix.mps;

import com.valdanix.das.msg.DeviceMsg;

public class MyMsg extends DeviceMsg {
}
