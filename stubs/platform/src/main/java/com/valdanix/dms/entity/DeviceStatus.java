/*
 * Stand-in for the maker's device status record.
 */
package com.valdanix.dms.entity;

public class DeviceStatus {
    private boolean connected;

    public DeviceStatus(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
