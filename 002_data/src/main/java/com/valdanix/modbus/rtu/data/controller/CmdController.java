/*
 * Exposes HTTP GET endpoints to read and change the polling interval, in seconds, used by the
 * command-sending service. A write goes through the service, so the new value reaches both the
 * shared cache and the running polling loop.
 */
package com.valdanix.modbus.rtu.data.controller;

import com.valdanix.dto.Result;
import com.valdanix.modbus.rtu.data.service.ICmdSendService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("device/data/modbus/rtu")
public class CmdController {

    @Autowired
    private ICmdSendService cmdSendService;

    @RequestMapping(value = "setTimeInterval", method = RequestMethod.GET)
    public Result<?> setTimeInterval(@RequestParam Integer timeInterval) {

        // Values below 10 are rejected with failure code 1 and never reach the service, so 10
        // itself is accepted.
        if (timeInterval < 10) {
            return Result.newFaild(1, "时间间隔必须大于10秒！");
        }

        cmdSendService.setInterval(timeInterval);
        return Result.newSuccess();
    }

    @RequestMapping(value = "getTimeInterval", method = RequestMethod.GET)
    public Result<?> getTimeInterval() {
        Integer timeInterval = cmdSendService.getInterval();

        return Result.newSuccess(timeInterval);
    }
}
