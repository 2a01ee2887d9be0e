/*
 * Receives device messages, parses each into a wrapper and routes it by tag: register reads
 * continue the polling round started by CmdSendService, while write responses are forwarded at
 * once. For a register read it uses the per-device count and command list in DeviceCache to find
 * which command the reply answers, and sends the next command if one remains. It collects the
 * values per slave in DeviceValCache and, after the last reply, pushes every slave's values to OPC
 * and clears both caches for that device. A write response becomes one keyed value for OPC and is
 * echoed to MPS with tag MODBUS_CMD_RES.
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

/**
 * modbus rtu
 */
@Service
public class ModbusDataService extends AbstractMessageListener {

    private static Logger LOGGER = LoggerFactory.getLogger(ModbusDataService.class);

    @Autowired
    private ModbusRtuConfig modbusRtuConfig;

    @Autowired
    private ModbusParamDao modbusParamDao;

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
        // Messages that parse to nothing, or that carry no inner message, are logged and dropped.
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
        // Messages without a tag are ignored; a tag that matches no BusinessDataEnum constant
        // makes valueOf throw IllegalArgumentException.
        Object tag = iMsg.getTag();
        if (tag == null) {
            return;
        }

        Map<String, Object> paramMap = iMsg.getParams();
        String deviceType = iMsg.getSourceDeviceType();
        String deviceCode = iMsg.getSourceDeviceId();
        String msgCode = iMsg.getMsgCode();
        BusinessDataEnum e = BusinessDataEnum.valueOf(tag.toString());

        switch (e) {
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

    private void processResData(String deviceType, String deviceCode, Map<String, Object> paramMap, String msgCode) {
        // The params' "msgCode" is treated as the sub code: "06" and "05" select the key base, and
        // any other code leaves businessMap empty, though the response is still sent.
        String subMsgCode = String.valueOf(paramMap.get("msgCode"));
        String slaveAddress = paramMap.get("slaveAddress").toString();
        Map<String, Object> businessMap = Maps.newHashMap();
        Long time = Long.parseLong(paramMap.get("currentTime").toString());
        int address = Integer.parseInt(paramMap.get("writeAddress").toString());
        int val = Integer.parseInt(paramMap.get("registerVal").toString());
        if ("06".equals(subMsgCode)) {
            // A key is the base plus the zero-based address plus one: "06" writing address 9 gives
            // key "300010", while "05" writing address 9 gives "100010".
            businessMap.put(String.valueOf(300000 + address + 1), val);
        } else if ("05".equals(subMsgCode)) {
            businessMap.put(String.valueOf(100000 + address + 1), val);
        }

        // 发送数据到opc
        try {
            // A failed OPC send is only logged and does not stop the response to MPS.
            sendToOpc(deviceType, deviceCode, slaveAddress, time, businessMap);
        } catch (Exception e) {
            LOGGER.error(e.toString(),e);
        }

        // 发送响应命令到mps
        MyMsg myMsg = new MyMsg();
        myMsg.setSourceDevice(deviceType, deviceCode);
        myMsg.setTargetDeviceType("CLOUD");
        myMsg.setTargetDeviceId("VORTEX__PLAT");
        myMsg.setMsgCode(subMsgCode);

        // For "05" the written value is also added under coilVal in the incoming param map, which
        // is then reused as the response params.
        if ("05".equals(subMsgCode)) {
            paramMap.put("coilVal", val);
        }
        myMsg.setTag(BusinessDataEnum.MODBUS_CMD_RES);
        myMsg.setParams(paramMap);

        LOGGER.info("send to MPS [{}]", myMsg);
        try {
            modbusRtuConfig.getMps().putToQueue(myMsg);
        } catch (Exception e) {
            LOGGER.error(e.toString(),e);
        }
    }

    private void processData(String deviceType, String deviceCode, Map<String, Object> paramMap) {
        // Stays true only when this call sent no further command.
        boolean lastReply = true;
        String deviceId = deviceType + deviceCode;
        // The cast requires slaveAddress to arrive as an Integer.
        int slaveAddress = (Integer) paramMap.get("slaveAddress");
        String msgCode = paramMap.get("msgCode").toString();

        // 获取count
        int cnt = DeviceCache.getCount(deviceId);
        // 获取指令缓存信息
        List<ModbusParam> modbusParams = DeviceCache.getParams(deviceId);
        // cnt is the 1-based position of the command this reply answers, so cnt-1 indexes it.
        // Trace: with 3 commands, a reply at cnt 1 maps to index 0, command index 1 is sent and
        // cnt becomes 2.
        ModbusParam modbusParam = modbusParams.get(cnt-1);
        // 检验
        if (cnt < modbusParams.size()) {
            ModbusParam nextModbusParam = modbusParams.get(cnt);
            cnt += 1;
            DeviceCache.setCount(deviceId, cnt);
            // 发送下一条查询指令
            sendSearchCmd(nextModbusParam);
            lastReply = false;
        }
        // Values are kept only if the slave address and message code match the command expected at
        // this position; a mismatched reply is dropped, but the count has already moved on.
        if (modbusParam.getSlaveAddress().intValue() == slaveAddress && modbusParam.getMsgCode().equals(msgCode)) {

            int startRegister = modbusParam.getStartRegister();
            Map<String, Object> businessMap = Maps.newHashMap();
            List<Integer> list = (List<Integer>) paramMap.get("registerValList");
            for (int i = 0; i < modbusParam.getRegisterNum(); i++) {
                // Each register gets the key msgCode*100000 + register + 1; for example, msgCode
                // "03" with start register 0 and 2 registers gives keys "300001" and "300002".
                // currentTime is written on every pass with the same value.
                businessMap.put(String.valueOf(Integer.parseInt(modbusParam.getMsgCode()) * 100000 + startRegister + 1), list.get(i));
                businessMap.put("currentTime", Long.parseLong(paramMap.get("currentTime").toString()));
                startRegister++;
            }
            // Values are stored keyed by device and slave address; the slave address is later read
            // back as slaveNo.
            DeviceValCache.setParams(deviceId, String.valueOf(slaveAddress), businessMap);
        }
        // The upload happens only on the reply to the last command; with 3 commands, that is the
        // reply handled at cnt 3, where no further command is sent.
        if (cnt == modbusParams.size() && lastReply) {
            // 数据上传opc
            Map<String, Map<String, Object>> deviceMap = DeviceValCache.getParams(deviceId);
            for(Map.Entry<String, Map<String, Object>> entry : deviceMap.entrySet()){
                String slaveNo = entry.getKey();
                Map<String, Object> businessMap = entry.getValue();
                // Each slave's map must hold currentTime, which the register loop above adds.
                long time = Long.parseLong(businessMap.get("currentTime").toString());
                sendToOpc(deviceType, deviceCode, slaveNo, time, businessMap);
            }
            // Both caches are cleared for this device once its values are uploaded, which ends its
            // round.
            DeviceCache.clear(deviceId);
            DeviceValCache.clear(deviceId);
        }
    }

    private void sendToOpc(String deviceType, String deviceCode, String slaveAddress, long time, Map<String, Object> paramMap) {
        SimpleDataDto data = new SimpleDataDto();
        data.setDatas(paramMap);
        // The OPC device id is the device code followed by the slave address, so each slave
        // appears as a separate device.
        data.setDeviceId(deviceCode + slaveAddress);
        data.setTime(time);
        List<SimpleDataDto> simpleDataDtos = Lists.newArrayList();
        simpleDataDtos.add(data);
        LOGGER.info("deviceId [{}] send to opc",deviceType+deviceCode);
        modbusRtuConfig.getOPC().send2Opc(simpleDataDtos, deviceType);
    }

    /**
     * Builds the same message as CmdSendService.sendCmd, so the two must stay in step for devices
     * to treat first and later commands alike.
     */
    private void sendSearchCmd(ModbusParam nextModbusParam) {
        DeviceMsg sendMsg = DeviceMsg.newMsgFromCloud();
        String deviceId = nextModbusParam.getDeviceId();
        sendMsg.setTargetDeviceType(deviceId.substring(0, 5));
        sendMsg.setTargetDeviceId(deviceId.substring(5));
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
}
