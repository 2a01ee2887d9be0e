/*
 * Stand-in for the maker's device management server, which commands the devices: it reports every
 * device as connected and only logs each message it is given.
 */
package com.valdanix.dms;

import com.valdanix.das.msg.IMsg;
import com.valdanix.dms.entity.DeviceStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMS implements IDeviceManageService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DMS.class);

    public static IDeviceManageService getService(String zkConnectString) {
        return new DMS();
    }

    @Override
    public DeviceStatus getDeviceStatus(String deviceId) {
        return new DeviceStatus(true);
    }

    @Override
    public void sendMsg(IMsg msg) {
        LOGGER.info("DMS stand-in got {}", msg);
    }
}
