/*
 * Consumes published device messages for Modbus RTU and DTU devices and routes them by tag to
 * either register readings or write-command replies. Register readings drive a polling sequence.
 * Each reply sends the next query from the device's parameter list in DeviceCache and buffers the
 * reply's values per slave in DeviceValCache. After the last reply, every buffered map goes to OPC
 * and both caches are cleared. Write replies go to OPC and, as MODBUS_CMD_RES messages, to the MPS
 * queue, and a receipt timestamp is stored in cmdResCache, which getCmdSendRes later reads with
 * the same composed key.
 */
package com.valdanix.modbus.rtu.data.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.common.service.AbstractMessageListener;
import com.valdanix.das.common.BusinessDataEnum;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.pojo.CacheMsgWrap;
import com.valdanix.dms.DmsTopics;
import com.valdanix.modbus.rtu.data.cache.CmdResCache;
import com.valdanix.modbus.rtu.data.config.ModbusRtuConfig;
import com.valdanix.modbus.rtu.data.dao.ModbusParamDao;
import com.valdanix.modbus.rtu.data.model.ModbusParam;
import com.valdanix.modbus.rtu.data.util.DeviceCache;
import com.valdanix.modbus.rtu.data.util.DeviceValCache;
import com.valdanix.mps.MyMsg;
import com.valdanix.opc.data.dto.SimpleDataDto;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModbusDataService extends AbstractMessageListener {
    private static Logger LOGGER = LoggerFactory.getLogger(ModbusDataService.class);
    
    @Autowired
    private ModbusRtuConfig modbusRtuConfig;
    
    @Autowired
    private ModbusParamDao modbusParamDao;
    
    @Autowired
    private CmdResCache cmdResCache;

    @PostConstruct
    private void init() {
        List<String> topics = Lists.newArrayList();
        
        topics.add(DmsTopics.getTopicByDeviceType("MBRTU"));
        topics.add(DmsTopics.getTopicByDeviceType("DTUMB"));
    }
    
    @Override
    protected void handleMessage(String topic, String jsonMsg) {
        LOGGER.info("received published msg.  topic:{}\n{}", topic, jsonMsg);
        
        CacheMsgWrap wrap = JSON.parseObject(jsonMsg, CacheMsgWrap.class);
        // A null wrapper or a null inner message is logged and dropped, and nothing further is
        // processed.
        if (wrap == null) {
            LOGGER.error("received msg is not CacheMsgWrap type");
            return;
        }
        IMsg msg = wrap.getMsg();
        if (msg == null) {
            LOGGER.error("received DeviceMessage is null");
            return;
        }
        
        processMsg(msg);
    }
    
    private void processMsg(IMsg iMsg) {
        Object tag = iMsg.getTag();
        if (tag == null) {
            return;
        }
        Map<String, Object> paramMap = iMsg.getParams();
        String deviceType = iMsg.getSourceDeviceType();
        String deviceCode = iMsg.getSourceDeviceId();
        String msgCode = iMsg.getMsgCode();
        // The tag's string form must match a BusinessDataEnum constant name exactly, otherwise
        // valueOf throws IllegalArgumentException. Tags other than REGISTER_VAL and SET_VAL_RES
        // are ignored.
        BusinessDataEnum e = BusinessDataEnum.valueOf(tag.toString());
        switch(e) {
        case REGISTER_VAL:
            processData(deviceType, deviceCode, paramMap);
            break;
        case SET_VAL_RES:
            processResData(deviceType, deviceCode, paramMap, msgCode);
            break;
        default:
            break;
        }
    }
    
    /**
     * 方法功能说明:控制返回消息处理
     * 参数与返回说明:
     * @param deviceType
     * @param deviceCode
     * @param paramMap
     * @param msgCode
     */
    private void processResData(String deviceType, String deviceCode, Map<String, Object> paramMap, String msgCode) {
        String subMsgCode = String.valueOf(paramMap.get("msgCode"));
        // A missing slaveAddress, currentTime, writeAddress or registerVal key throws
        // NullPointerException on toString, and a non-numeric value throws NumberFormatException,
        // so the reply is neither sent to OPC nor recorded.
        String slaveAddress = paramMap.get("slaveAddress").toString();
        Map<String, Object> businessMap = Maps.newHashMap();
        Long time = Long.parseLong(paramMap.get("currentTime").toString());
        int address = Integer.parseInt(paramMap.get("writeAddress").toString());
        int val = Integer.parseInt(paramMap.get("registerVal").toString());
        // The point key adds a code-specific offset to the one-based address. A "06" reply for
        // writeAddress 5 gives key "300006" and a "05" reply gives "100006". Any other code leaves
        // the map empty, but it is still sent.
        if ("06".equals(subMsgCode)) {
            businessMap.put(String.valueOf(300000 + address + 1), val);
            
        } else if ("05".equals(subMsgCode)) {
            businessMap.put(String.valueOf(100000 + address + 1), val);
        }
        // An OPC failure is only logged, so the reply is still forwarded to MPS below.
        try {
            sendToOpc(deviceType, deviceCode, slaveAddress, time, businessMap);
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
        }
        MyMsg myMsg = new MyMsg();
        myMsg.setSourceDevice(deviceType, deviceCode);
        myMsg.setTargetDeviceType("CLOUD");
        myMsg.setTargetDeviceId("VORTEX__PLAT");
        myMsg.setMsgCode(subMsgCode);
        
        // For "05" the written value is also copied into the params as coilVal. paramMap is
        // modified in place and becomes the outgoing message's params.
        if ("05".equals(subMsgCode)) {
            paramMap.put("coilVal", val);
        }
        myMsg.setTag(BusinessDataEnum.MODBUS_CMD_RES);
        myMsg.setParams(paramMap);
        // The key joins its fields with no separator and must be built exactly as in
        // getCmdSendRes. The timestamp is stored before queueing, so it is recorded even if
        // putToQueue fails.
        String key = deviceCode + slaveAddress + subMsgCode + address;
        cmdResCache.put(key, System.currentTimeMillis());
        LOGGER.info("send to MPS [{}]", myMsg);
        try {
            modbusRtuConfig.getMps().putToQueue(myMsg);
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
        }
    }
    
    /**
     * 方法功能说明:数据处理
     * 参数与返回说明:
     * @param deviceType
     * @param deviceCode
     * @param paramMap
     */
    private void processData(String deviceType, String deviceCode, Map<String, Object> paramMap) {
        boolean lastReply = true;
        String deviceId = deviceType + deviceCode;
        // The cast requires the params to hold slaveAddress as an Integer.
        int slaveAddress = (Integer) paramMap.get("slaveAddress");
        String msgCode = paramMap.get("msgCode").toString();
        
        // cnt counts the queries sent so far, so the reply being handled belongs to the parameter
        // at index cnt - 1.
        int cnt = DeviceCache.getCount(deviceId);
        List<ModbusParam> modbusParams = DeviceCache.getParams(deviceId);
        ModbusParam modbusParam = modbusParams.get(cnt - 1);
        // While parameters remain, the next query is sent and the count advanced before this reply
        // is stored, and lastReply then suppresses the flush. The flush therefore happens on the call
        // after the last query went out: with three parameters, on the reply handled when cnt is
        // already 3.
        if (cnt < modbusParams.size()) {
            ModbusParam nextModbusParam = modbusParams.get(cnt);
            cnt = cnt + 1;
            DeviceCache.setCount(deviceId, cnt);
            sendSearchCmd(nextModbusParam);
            lastReply = false;
        }
        // A reply whose slave address or function code differs from the expected parameter is not
        // stored, but the sequence has already advanced.
        if (modbusParam.getSlaveAddress() == slaveAddress && modbusParam.getMsgCode().equals(msgCode)) {
            int startRegister = modbusParam.getStartRegister();
            Map<String, Object> businessMap = Maps.newHashMap();
            List<Integer> list = (List<Integer>) paramMap.get("registerValList");
            // Each register gets the key functionCode*100000 + register + 1, so msgCode "03" with
            // startRegister 10 and registerNum 2 yields "300011" and "300012". registerValList
            // must hold at least registerNum entries. currentTime is stored on every pass, so the
            // map carries the reply time.
            for (int i = 0; i < modbusParam.getRegisterNum(); i ++) {
                businessMap.put(String.valueOf(Integer.parseInt(modbusParam.getMsgCode()) * 100000 + startRegister + 1), list.get(i));
                businessMap.put("currentTime", Long.parseLong(paramMap.get("currentTime").toString()));
                startRegister ++;
            }
            DeviceValCache.setParams(deviceId, String.valueOf(slaveAddress), businessMap);
        }
        // Each buffered slave map, including its currentTime entry, is sent as a separate OPC
        // record. A failed send is logged and the remaining maps are still sent, and both caches
        // are cleared afterwards regardless of failures.
        if (cnt == modbusParams.size() && lastReply) {
            Map<String, Map<String, Object>> deviceMap = DeviceValCache.getParams(deviceId);
            for(Map.Entry<String, Map<String, Object>> entry : deviceMap.entrySet()) {
                String slaveNo = entry.getKey();
                Map<String, Object> businessMap = entry.getValue();
                long time = Long.parseLong(businessMap.get("currentTime").toString());
                try {
                    sendToOpc(deviceType, deviceCode, slaveNo, time, businessMap);
                } catch (Exception e) {
                    LOGGER.error(e.toString(), e);
                }
            }
            DeviceCache.clear(deviceId);
            DeviceValCache.clear(deviceId);
        }
    }

    /**
     * 方法功能说明:发送到OPC
     * 参数与返回说明:
     * @param deviceType
     * @param deviceCode
     * @param slaveAddress
     * @param time
     * @param paramMap
     */
    private void sendToOpc(String deviceType, String deviceCode, String slaveAddress, long time, Map<String, Object> paramMap) {
        // Wraps the map in a single-element list. The OPC device id is deviceCode followed by the
        // slave address, and deviceType is passed separately to send2Opc.
        SimpleDataDto data = new SimpleDataDto();
        data.setDatas(paramMap);
        data.setDeviceId(deviceCode + slaveAddress);
        data.setTime(time);
        List<SimpleDataDto> simpleDataDtos = Lists.newArrayList();
        simpleDataDtos.add(data);
        LOGGER.info("deviceId [{}] send to opc", deviceType + deviceCode);
        modbusRtuConfig.getOPC().send2Opc(simpleDataDtos, deviceType);
    }
    
    /**
     * 方法功能说明:发送命令
     * 参数与返回说明:
     * @param nextModbusParam
     */
    private void sendSearchCmd(ModbusParam nextModbusParam) {
        // 发送测定命令
        DeviceMsg sendMsg = DeviceMsg.newMsgFromCloud();
        // The stored deviceId is split at a fixed position: the first five characters are the
        // target device type, such as "DTUMB", and the rest is the device code. An id shorter than
        // five characters throws StringIndexOutOfBoundsException.
        String deviceId = nextModbusParam.getDeviceId();
        sendMsg.setTargetDeviceType(deviceId.substring(0, 5));
        sendMsg.setTargetDeviceId(deviceId.substring(5));
        // DTUMB targets receive the parameter's own function code as the message code. All other
        // types receive "89", and the real code travels in subMsgCode.
        if (deviceId.startsWith("DTUMB")) {
            sendMsg.setMsgCode(nextModbusParam.getMsgCode());
        } else {
            sendMsg.setMsgCode("89");
        }
        
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("subMsgCode", nextModbusParam.getMsgCode());
        paramMap.put("deviceCode", deviceId.substring(5));
        if (deviceId.startsWith("DTUMB")) {
            paramMap.put("msgCode", nextModbusParam.getMsgCode());
        } else {
            paramMap.put("msgCode", "89");
        }
        paramMap.put("startAddress", nextModbusParam.getStartRegister());
        paramMap.put("registerNum", nextModbusParam.getRegisterNum());
        paramMap.put("slaveAddress", nextModbusParam.getSlaveAddress());
        sendMsg.setParams(paramMap);
        
        LOGGER.info("sendCmd " + deviceId + sendMsg.toString());
        
        modbusRtuConfig.getDms().sendMsg(sendMsg);
    }
    
    /**
     * Returns the time at which processResData recorded a matching write reply, or 0 when none is
     * cached. writeAddress must be the decimal form of the integer address used there, so that the
     * keys match.
     */
    public Long getCmdSendRes(String deviceCode, String slaveAddress, String msgCode, String writeAddress) {
        String key = deviceCode + slaveAddress + msgCode + writeAddress;
        if (cmdResCache.containsKey(key)) {
            return cmdResCache.get(key);
        }
        return 0l;
    }
}
