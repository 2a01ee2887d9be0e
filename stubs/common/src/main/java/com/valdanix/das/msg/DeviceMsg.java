/*
 * Stand-in for the maker's das device message: source and target device, message code, params and
 * an optional business tag.
 */
package com.valdanix.das.msg;

import com.valdanix.das.pojo.DeviceGuid;

import java.util.HashMap;
import java.util.Map;

public class DeviceMsg implements IMsg {
    private String sourceDeviceType;
    private String sourceDeviceId;
    private String targetDeviceType;
    private String targetDeviceId;
    private String msgCode;
    private Map<String, Object> params = new HashMap<String, Object>();
    private Object tag;

    public static DeviceMsg newMsgFromCloud() {
        DeviceMsg msg = new DeviceMsg();
        msg.setSourceDevice(DeviceGuid.getCloudType(), DeviceGuid.getCloudNum());
        return msg;
    }

    public static DeviceMsg newMsgToCloud(String msgCode) {
        DeviceMsg msg = new DeviceMsg();
        msg.setTargetDevice(DeviceGuid.getCloudType(), DeviceGuid.getCloudNum());
        msg.setMsgCode(msgCode);
        return msg;
    }

    public void setSourceDevice(String type, String id) {
        this.sourceDeviceType = type;
        this.sourceDeviceId = id;
    }

    public void setTargetDevice(String type, String id) {
        this.targetDeviceType = type;
        this.targetDeviceId = id;
    }

    public String getSourceDeviceType() {
        return sourceDeviceType;
    }

    public void setSourceDeviceType(String sourceDeviceType) {
        this.sourceDeviceType = sourceDeviceType;
    }

    public String getSourceDeviceId() {
        return sourceDeviceId;
    }

    public void setSourceDeviceId(String sourceDeviceId) {
        this.sourceDeviceId = sourceDeviceId;
    }

    public String getTargetDeviceType() {
        return targetDeviceType;
    }

    public void setTargetDeviceType(String targetDeviceType) {
        this.targetDeviceType = targetDeviceType;
    }

    public String getTargetDeviceId() {
        return targetDeviceId;
    }

    public void setTargetDeviceId(String targetDeviceId) {
        this.targetDeviceId = targetDeviceId;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(String msgCode) {
        this.msgCode = msgCode;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + sourceDeviceType + sourceDeviceId + " -> " + targetDeviceType
                + targetDeviceId + ", msgCode=" + msgCode + ", tag=" + tag + ", params=" + params + "]";
    }
}
