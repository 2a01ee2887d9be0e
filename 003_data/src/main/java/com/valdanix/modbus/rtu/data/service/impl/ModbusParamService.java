/*
 * Provides create, read, filtered paged query, delete and partial update of ModbusParam records.
 * ModbusParamDao handles single-record work and MongoTemplate counts query matches. add and update
 * both look up the id before writing, and update merges only the supplied fields into the stored
 * record.
 */
package com.valdanix.modbus.rtu.data.service.impl;

import com.google.common.base.Preconditions;
import com.valdanix.common.util.StringUtils;
import com.valdanix.device.data.util.Utils;
import com.valdanix.dto.QueryResult;
import com.valdanix.modbus.rtu.data.dao.ModbusParamDao;
import com.valdanix.modbus.rtu.data.model.ModbusParam;
import com.valdanix.modbus.rtu.data.service.IModbusParamService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ModbusParamService implements IModbusParamService {
    
    @Autowired
    private ModbusParamDao modbusParamDao;
    
    @Autowired
    private MongoTemplate mongoTemplate;
    
    public static final String NOT_NULL = "不能为空";
    
    @Override
    public void add(ModbusParam modbusParam) throws Exception {
        
        // Each required field must be non-null, otherwise Preconditions throws
        // NullPointerException whose message is the field name followed by NOT_NULL.
        Preconditions.checkNotNull(modbusParam.getDeviceId(), "deviceId" + NOT_NULL);
        Preconditions.checkNotNull(modbusParam.getMsgCode(), "msgCode" + NOT_NULL);
        Preconditions.checkNotNull(modbusParam.getRegisterNum(), "register" + NOT_NULL);
        Preconditions.checkNotNull(modbusParam.getSlaveAddress(), "slaveAddress" + NOT_NULL);
        Preconditions.checkNotNull(modbusParam.getStartRegister(), "startRegister" + NOT_NULL);
        Preconditions.checkNotNull(modbusParam.getTerantId(), "terantId" + NOT_NULL);
        
        // The duplicate check runs only when an id is supplied, so a record without an id goes
        // straight to insert.
        if (modbusParam.getId() != null && modbusParamDao.findOne(modbusParam.getId()) != null) {
            throw new Exception("id 已存在");
        }
        
        modbusParamDao.insert(modbusParam);
    }

    @Override
    public ModbusParam findById(String id) {
        return modbusParamDao.findOne(id);
    }
    
    @Override
    public QueryResult<ModbusParam> findByCondition(String terantId, String deviceId, Integer slaveAddress, Integer start, Integer limit) {
        Query query = new Query();
        // Every filter is optional. A null or empty string, or a null slaveAddress, adds no
        // criterion, so passing all nulls matches every record.
        if (!StringUtils.isNullOrEmpty(terantId)) {
            query.addCriteria(new Criteria("terantId").is(terantId));
        }
        if (!StringUtils.isNullOrEmpty(deviceId)) {
            query.addCriteria(new Criteria("deviceId").is(deviceId));
        }
        if (slaveAddress != null) {
            query.addCriteria(new Criteria("slaveAddress").is(slaveAddress));
        }
        
        query.with(new Sort(Sort.Direction.ASC, "deviceId"));
        // The total is counted on the filtered query before paging, so it reflects all matches and
        // not just the returned page.
        long count = mongoTemplate.count(query, ModbusParam.class);
        Page<ModbusParam> page = null;
        // 需要分页，检测分页参数
        if (start != null && limit != null) {
            Utils.checkPageParam(start, limit);
            page = modbusParamDao.find(query, new PageRequest(start, limit));
        } else {
            page = modbusParamDao.find(query);
        }
        return new QueryResult<ModbusParam>(page.getContent(), count);
    }

    @Override
    public void delete(String id) {
        modbusParamDao.delete(id);
    }

    @Override
    public void update(ModbusParam modbusParam) throws Exception {
        // id is required, and an unknown id throws a checked Exception instead of creating a
        // record.
        Preconditions.checkNotNull(modbusParam.getId(), "id" + NOT_NULL);
        
        ModbusParam origin = modbusParamDao.findOne(modbusParam.getId());
        if (origin == null) {
            throw new Exception("id不存在");
        }
        System.out.println(modbusParam.getDeviceId());
        // Only supplied values overwrite the stored ones, and null or empty values keep the old
        // value, so this method cannot clear a field.
        if (!StringUtils.isNullOrEmpty(modbusParam.getDeviceId())) {
            origin.setDeviceId(modbusParam.getDeviceId());
        }
        if (modbusParam.getSlaveAddress() != null) {
            origin.setSlaveAddress(modbusParam.getSlaveAddress());
        }
        if (!StringUtils.isNullOrEmpty(modbusParam.getMsgCode())) {
            origin.setMsgCode(modbusParam.getMsgCode());
        }
        if (!StringUtils.isNullOrEmpty(modbusParam.getTerantId())) {
            origin.setTerantId(modbusParam.getTerantId());
        }
        if (modbusParam.getStartRegister() != null) {
            origin.setStartRegister(modbusParam.getStartRegister());
        }
        if (modbusParam.getRegisterNum() != null) {
            origin.setRegisterNum(modbusParam.getRegisterNum());
        }
        // save writes the whole merged record back under its existing id.
        modbusParamDao.save(origin);
    }

}
