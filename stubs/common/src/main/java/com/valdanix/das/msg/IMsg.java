/*
 * Stand-in for the maker's das message interface: a message between a device and the cloud. Read
 * from JSON, it is a DeviceMsg.
 */
package com.valdanix.das.msg;

import com.alibaba.fastjson.annotation.JSONType;

import java.util.Map;

@JSONType(mappingTo = DeviceMsg.class)
public interface IMsg {

    String getSourceDeviceType();

    String getSourceDeviceId();

    String getTargetDeviceType();

    String getTargetDeviceId();

    String getMsgCode();

    Map<String, Object> getParams();

    Object getTag();
}
