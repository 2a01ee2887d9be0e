/*
 * Stand-in for the maker's hook for device messages: true sends the message on up to the platform.
 */
package com.valdanix.das.core;

import com.valdanix.das.msg.IMsg;

public interface InboundMsgProcessor {

    boolean processInboundMsg(IMsg msg);
}
