/*
 * Copies every per-device interval stored in MongoDB into the central cache once an hour, so the
 * keys that CmdSendService reads are restored if the cache loses them. The key prefix must stay
 * identical to the one used by CmdConfigService and CmdSendService.
 */
package com.valdanix.modbus.rtu.data.job;

import com.valdanix.common.service.ICentralCacheService;
import com.valdanix.modbus.rtu.data.dao.IntervalTimeConfigDao;
import com.valdanix.modbus.rtu.data.model.IntervalTimeConfig;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SynchronizationCacheJob {

    @Autowired
    private IntervalTimeConfigDao intervalTimeConfigDao;

    @Autowired
    private ICentralCacheService ccs;

    /*每小时更新一次缓存*/
    @Scheduled(cron = "0 0 0/1 * * ? ")
    private void doJob(){
        // Runs at minute zero of every hour; a failure is only printed, and the next hourly run
        // tries again.
        try {
            List<IntervalTimeConfig> intervalTimeConfigs = intervalTimeConfigDao.findAll();
            if (intervalTimeConfigs != null && intervalTimeConfigs.size() > 0) {
                for (IntervalTimeConfig intervalTimeConfig:intervalTimeConfigs){
                    ccs.putObject("modbus:device:interval:"+ intervalTimeConfig.getDeviceId(),intervalTimeConfig.getIntervalTime());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
