/*
 * Holds one interval record per device. deviceId is the document id, so saving the same device
 * again replaces its earlier value, and intervalTime is in seconds.
 */
package com.valdanix.modbus.rtu.data.model;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class IntervalTimeConfig {
   @Id
   private String deviceId;
   private Long intervalTime;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Long getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(Long intervalTime) {
        this.intervalTime = intervalTime;
    }
}
