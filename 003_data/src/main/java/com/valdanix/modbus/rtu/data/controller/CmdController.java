/*
 * Exposes GET endpoints that tune command pacing and report send results. setTimeInterval and
 * getTimeInterval work on the global interval held by the command sending service.
 * setDeviceInterval stores a per-device interval through CmdConfigService, and getCmdSendRes
 * delegates to ModbusDataService. Errors in the last two come back as a failed Result carrying the
 * exception text, not as HTTP errors.
 */
package com.valdanix.modbus.rtu.data.controller;

import com.valdanix.dto.Result;
import com.valdanix.modbus.rtu.data.service.CmdConfigService;
import com.valdanix.modbus.rtu.data.service.ICmdSendService;
import com.valdanix.modbus.rtu.data.service.ModbusDataService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("device/data/modbus/rtu")
public class CmdController {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(CmdController.class);

    @Autowired
    private ICmdSendService cmdSendService;

    @Autowired
    private ModbusDataService modbusDataService;

    @Autowired
    private CmdConfigService cmdConfigService;


    @RequestMapping(value = "setTimeInterval", method = RequestMethod.GET)
    public Result<?> setTimeInterval(@RequestParam Integer timeInterval) {

        // Values below 10 seconds are refused with code 1; 10 itself is accepted and passed on to
        // the sender.
        if (timeInterval < 10) {
            return Result.newFaild(1,"时间间隔必须大于10秒！");
        }

        cmdSendService.setInterval(timeInterval);

        return Result.newSuccess();


    }

    @RequestMapping(value = "getTimeInterval", method = RequestMethod.GET)
    public Result<?> getTimeInterval() {
        // Reads the sending service's in-memory value rather than the central cache, so it
        // reflects what this instance's polling loop uses.
        return Result.newSuccess(cmdSendService.getInterval());
    }


    @RequestMapping(value = "getCmdSendRes", method = RequestMethod.GET)
    public Result<?> getCmdSendRes(@RequestParam String deviceCode,@RequestParam String slaveAddress,@RequestParam String msgCode,@RequestParam String writeAddress){
        try {
            // Returns whatever time ModbusDataService reports for this device, slave address,
            // message code and write address; any exception is logged with its stack trace.
            Long time = modbusDataService.getCmdSendRes(deviceCode,slaveAddress,msgCode,writeAddress);
            return Result.newSuccess(time);
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            return Result.newFaild(e.toString());
        }
    }

    @RequestMapping(value = "setDeviceInterval", method = RequestMethod.GET)
    public Result<?> setDeviceInterval(@RequestParam String deviceCode,@RequestParam Long interval){
        try {
             // The interval is in seconds, since CmdSendService multiplies it by 1000; one call
             // both persists it and puts it in the cache.
             cmdConfigService.setDeviceInterval(deviceCode, interval);
            return Result.newSuccess();
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            return Result.newFaild(e.toString());
        }
    }
}
