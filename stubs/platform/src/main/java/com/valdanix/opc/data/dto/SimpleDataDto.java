/*
 * Stand-in for the maker's OPC data record: one device's values at one time.
 */
package com.valdanix.opc.data.dto;

import java.util.Map;

public class SimpleDataDto {
    private String deviceId;
    private long time;
    private Map<String, Object> datas;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Map<String, Object> getDatas() {
        return datas;
    }

    public void setDatas(Map<String, Object> datas) {
        this.datas = datas;
    }

    @Override
    public String toString() {
        return "SimpleDataDto[" + deviceId + " @" + time + " " + datas + "]";
    }
}
