/*
 * Stores a per-device command interval both in MongoDB and in the central cache under
 * modbus:device:interval: plus the device code, the key CmdSendService checks on every pass.
 */
package com.valdanix.modbus.rtu.data.service;

import com.valdanix.common.service.ICentralCacheService;
import com.valdanix.modbus.rtu.data.dao.IntervalTimeConfigDao;
import com.valdanix.modbus.rtu.data.model.IntervalTimeConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CmdConfigService {

    @Autowired
    private IntervalTimeConfigDao intervalTimeConfigDao;

    @Autowired
    private ICentralCacheService ccs;

    public void setDeviceInterval(String deviceCode, Long interval){
        IntervalTimeConfig intervalTimeConfig = new IntervalTimeConfig();
        intervalTimeConfig.setDeviceId(deviceCode);
        intervalTimeConfig.setIntervalTime(interval);
        intervalTimeConfigDao.save(intervalTimeConfig);
        // Mongo is written first so the value survives cache loss; SynchronizationCacheJob copies
        // it back every hour.
        ccs.putObject("modbus:device:interval:"+deviceCode,interval);
    }
}
