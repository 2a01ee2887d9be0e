/*
 * Exposes create, update, delete and query endpoints for the Modbus read parameters kept in
 * modbus_param, which the command sender reads when building its commands. Each handler forwards
 * to IModbusParamService. Any exception is turned into a failed Result carrying its message after
 * the stack trace is printed, so callers always get a Result body.
 */
package com.valdanix.modbus.rtu.data.controller;

import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.modbus.rtu.data.model.ModbusParam;
import com.valdanix.modbus.rtu.data.service.IModbusParamService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * modbusRtu参数控制类
 */
@RestController
@RequestMapping("device/data/modbus/param")
public class ModbusParamController {

	@Autowired
	private IModbusParamService modbusParamService;

	@RequestMapping(value = "/add", method = RequestMethod.POST)
	public Result<?> add(@RequestBody ModbusParam modbusParam) {

		try {
			modbusParamService.add(modbusParam);
			return Result.newSuccess();
		} catch (Exception e) {
			e.printStackTrace();
			return Result.newFaild(e.getMessage());
		}
	}

	@RequestMapping(value = "/update", method = RequestMethod.POST)
	public Result<?> update(@RequestBody ModbusParam modbusParam) {

		try {
			modbusParamService.update(modbusParam);
			return Result.newSuccess();
		} catch (Exception e) {
			e.printStackTrace();
			return Result.newFaild(e.getMessage());
		}
	}

	@RequestMapping(value = "/delete", method = RequestMethod.GET)
	public Result<?> delete(@RequestParam("id") String id) {

		try {
			modbusParamService.delete(id);
			return Result.newSuccess();
		} catch (Exception e) {
			e.printStackTrace();
			return Result.newFaild(e.getMessage());
		}
	}

	@RequestMapping(value = "/getModbusParams", method = RequestMethod.GET)
	public Result<?> getModbusParams (String terantId, String deviceId, Integer slaveAddress, Integer start, Integer limit) {

		try {
			QueryResult<ModbusParam> modbusParams = modbusParamService.findByCondition(terantId, deviceId,slaveAddress,start,limit);
			return Result.newSuccess(modbusParams);
		} catch (Exception e) {
			e.printStackTrace();
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * Shares its Java name with the list handler but has its own path; id is required and the
	 * record is returned as findById gives it.
	 */
	@RequestMapping(value = "/getModbusParamById", method = RequestMethod.GET)
	public Result<?> getModbusParams (@RequestParam("id") String id) {

		try {
			ModbusParam modbusParam = modbusParamService.findById(id);
			return Result.newSuccess(modbusParam);
		} catch (Exception e) {
			e.printStackTrace();
			return Result.newFaild(e.getMessage());
		}
	}
}
