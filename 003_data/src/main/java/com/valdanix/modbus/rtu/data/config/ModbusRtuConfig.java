/*
 * Builds client handles for device management, OPC and message publishing from the ZooKeeper
 * address in zookeeper.connectString. These are plain methods, not beans, so each call asks the
 * SDK for a handle again. CmdSendService calls getDms on every device in every polling pass.
 */
package com.valdanix.modbus.rtu.data.config;

import com.valdanix.dms.DMS;
import com.valdanix.dms.IDeviceManageService;
import com.valdanix.mps.MPS;
import com.valdanix.mps.service.IMsgPubService;
import com.valdanix.opc.data.OpcSdk;
import com.valdanix.opc.data.service.IOpcService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ModbusRtuConfig {
    @Value("${zookeeper.connectString}")
    private String zkConnectString;

    public IDeviceManageService getDms() {
        return DMS.getService(zkConnectString);
    }

    public IOpcService getOPC() {
        return OpcSdk.getService(zkConnectString);
    }
    public IMsgPubService getMps() {
        return MPS.getService(zkConnectString);
    }
}
