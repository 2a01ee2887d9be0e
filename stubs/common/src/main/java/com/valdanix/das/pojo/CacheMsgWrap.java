/*
 * Stand-in for the maker's wrapper of a message as it travels between DAS and platform.
 */
package com.valdanix.das.pojo;

import com.valdanix.das.msg.IMsg;

public class CacheMsgWrap {
    private IMsg msg;

    public CacheMsgWrap() {
    }

    public CacheMsgWrap(IMsg msg) {
        this.msg = msg;
    }

    public IMsg getMsg() {
        return msg;
    }

    public void setMsg(IMsg msg) {
        this.msg = msg;
    }
}
