/*
 * Repository over IntervalTimeConfig documents whose id is the device id string.
 */
package com.valdanix.modbus.rtu.data.dao;

import com.valdanix.modbus.rtu.data.model.IntervalTimeConfig;
import com.valdanix.util.mongo.BaseMongoRepository;

public interface IntervalTimeConfigDao extends BaseMongoRepository<IntervalTimeConfig,String> {

}
