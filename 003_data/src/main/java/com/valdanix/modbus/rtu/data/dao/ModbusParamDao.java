/*
 * Repository over ModbusParam documents; CmdSendService queries it by deviceId.
 */
package com.valdanix.modbus.rtu.data.dao;

import com.valdanix.modbus.rtu.data.model.ModbusParam;
import com.valdanix.util.mongo.BaseMongoRepository;

public interface ModbusParamDao extends BaseMongoRepository<ModbusParam, String> {

}
