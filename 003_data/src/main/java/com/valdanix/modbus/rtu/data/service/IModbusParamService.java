/*
 * Operations on stored ModbusParam records used by ModbusParamController; add and update may
 * throw, and the controller turns any exception into a failed Result.
 */
package com.valdanix.modbus.rtu.data.service;

import com.valdanix.dto.QueryResult;
import com.valdanix.modbus.rtu.data.model.ModbusParam;

public interface IModbusParamService {

    void add(ModbusParam modbusParam) throws Exception;

    ModbusParam findById(String id);

    QueryResult<ModbusParam> findByCondition(String terantId, String deviceId, Integer slaveAddress, Integer start, Integer limit);

    void delete(String id);

    void update(ModbusParam modbusParam) throws Exception;

}
