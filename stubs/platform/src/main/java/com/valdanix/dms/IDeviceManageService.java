/*
 * Stand-in for the maker's device management service, as its callers use it.
 */
package com.valdanix.dms;

import com.valdanix.das.msg.IMsg;
import com.valdanix.dms.entity.DeviceStatus;

public interface IDeviceManageService {

    DeviceStatus getDeviceStatus(String deviceId);

    void sendMsg(IMsg msg);
}
