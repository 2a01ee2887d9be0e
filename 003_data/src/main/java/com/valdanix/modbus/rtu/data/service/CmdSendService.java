/*
 * Runs one background thread that keeps polling each device listed in modbus_param. It sends a
 * Modbus read command and later a channel close command with msgCode 9999, paced by a per-device
 * timestamp kept in CmdSendTimeCache. The global interval in seconds lives both in the central
 * cache under REDIS_KEY and in timeInterval, and a per-device interval set through
 * CmdConfigService overrides it. DeviceCache marks a device whose read is pending and holds its
 * parameter list, and DeviceValCache is cleared together with it. init settles timeInterval before
 * the thread starts.
 */
package com.valdanix.modbus.rtu.data.service;

import com.google.common.collect.Maps;
import com.valdanix.common.service.ICentralCacheService;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.dms.entity.DeviceStatus;
import com.valdanix.modbus.rtu.data.cache.CmdSendTimeCache;
import com.valdanix.modbus.rtu.data.config.ModbusRtuConfig;
import com.valdanix.modbus.rtu.data.dao.ModbusParamDao;
import com.valdanix.modbus.rtu.data.model.ModbusParam;
import com.valdanix.modbus.rtu.data.util.DeviceCache;
import com.valdanix.modbus.rtu.data.util.DeviceValCache;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service("CmdSendService")
public class CmdSendService implements Runnable, ICmdSendService {

    public static final Logger LOGGER = LoggerFactory
            .getLogger(CmdSendService.class);

    public static final String BEAN_NAME = "CmdSendService";

    /**
     * Central cache key for the global interval; init and setInterval keep it and timeInterval in
     * step.
     */
    private static final String REDIS_KEY = "modbus.rtu.time.interval";

    private volatile boolean running = true;

    private static long time = 0;

    @Autowired
    private ModbusRtuConfig modbusRtuConfig;

    @Autowired
    private ModbusParamDao modbusParamDao;

    @Autowired
    private ICentralCacheService ccs;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private CmdSendTimeCache cmdSendTimeCache;

    /**
     * Global interval in seconds; the property is only a seed and is replaced in init when the
     * cache already holds a value.
     */
    @Value("${cmd.time.interval}")
    private Integer timeInterval;

    public Integer getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(Integer timeInterval) {
        this.timeInterval = timeInterval;
    }

    /**
     * Seeds the cache from the property on first start, otherwise adopts the cached value, so a
     * change made through setInterval survives restarts; the thread starts only after this.
     */
    @PostConstruct
    private void init() {
        // 发送指令的间隔时间
        if (!ccs.containsKey(REDIS_KEY)) {
            ccs.putObject(REDIS_KEY, timeInterval);
        }else {
            timeInterval = ccs.getObject(REDIS_KEY, Integer.class);
        }
        LOGGER.info("timeInterval is " + timeInterval);


        startThread();
    }

    /**
     * A new thread inherits daemon status and priority from its creator; forcing non-daemon and
     * normal priority makes the loop an ordinary worker that keeps the JVM running.
     */
    private void startThread() {
        Thread t = new Thread(this);
        t.setName("CmdSendService-Thread0");
        if (t.isDaemon()) {
            t.setDaemon(false);
        }
        if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY);
        }
        t.start();
        LOGGER.info("startThread [{}]", t.getName());
    }

    @PreDestroy
    private void onDestroy() {
        running = false;
        LOGGER.info("CmdSend Thread stop");
    }


    @Override
    public void run() {
        LOGGER.info("CmdSend Thread start");
        while (running) {
            try {
                // The device list is rebuilt on every pass, so devices added to or removed from
                // modbus_param take effect within about half a second.
                List<String> deviceIds = mongoTemplate.getCollection("modbus_param").distinct("deviceId");
                for (String deviceId : deviceIds) {
                    Long lastSendTime;
                    if ( cmdSendTimeCache.containsKey(deviceId)){
                        lastSendTime = cmdSendTimeCache.get(deviceId);
                    }else {
                        // A device seen for the first time only gets a start time; its first
                        // command goes out on a later pass.
                        cmdSendTimeCache.put(deviceId, System.currentTimeMillis());
                        continue;
                    }

                    // Default pacing is the global interval; for example, 60 seconds becomes 60000
                    // ms in the comparisons below.
                    Long interval = timeInterval.longValue();
                    // A per-device interval selects the branch below: a read is sent as soon as 3
                    // seconds have passed, and the interval serves as the time a pending read may
                    // stay open.
                    if (ccs.containsKey("modbus:device:interval:"+deviceId)){
                        interval = ccs.getObject("modbus:device:interval:"+deviceId, Long.class);

                        DeviceStatus deviceStatus = modbusRtuConfig.getDms().getDeviceStatus(deviceId);

                        // While a read is pending, it is abandoned after interval seconds: both
                        // caches are cleared, a close command is sent and the clock is reset.
                        if (DeviceCache.containKey(deviceId)){

                            if (System.currentTimeMillis() - lastSendTime > interval * 1000){

                                DeviceValCache.clear(deviceId);
                                DeviceCache.clear(deviceId);

                                sendChannelCloseCmd(deviceId);

                                cmdSendTimeCache.put(deviceId, System.currentTimeMillis());
                            }

                        }else if (deviceStatus != null && deviceStatus.isConnected()){

                            // Connected with no read pending, the loop waits at least 3 s after
                            // the last send or close. With interval 30: read at t=0, close at
                            // about t=30, next read at about t=33.
                            if (System.currentTimeMillis() - lastSendTime < 3000){
                                continue;
                            }

                            Query query = new Query(new Criteria("deviceId").is(deviceId));

                            List<ModbusParam> modbusParams = modbusParamDao.find(query).getContent();

                            Map<String, Object> paramMap = Maps.newConcurrentMap();
                            paramMap.put(DeviceCache.MODBUS_PARAM, modbusParams);
                            // count is set to 1, as only modbusParams.get(0) is sent here; the
                            // full list is kept in DeviceCache alongside it.
                            paramMap.put(DeviceCache.CNT, 1);

                            DeviceCache.put(deviceId, paramMap);

                            sendCmd(modbusParams.get(0));
                            cmdSendTimeCache.put(deviceId, System.currentTimeMillis());
                        }else {
                            // For a disconnected device nothing is sent, and the clock is only
                            // moved forward once per interval.
                            if (System.currentTimeMillis() - lastSendTime > interval*1000){

                                cmdSendTimeCache.put(deviceId, System.currentTimeMillis());
                            }

                        }

                    }else {

                        // Without a per-device interval, everything happens once per interval.
                        // With 60 s: read at t=0, close at about t=60 if the read is still
                        // pending, next read at about t=120.
                        if (System.currentTimeMillis() - lastSendTime > interval*1000){

                            DeviceStatus deviceStatus = modbusRtuConfig.getDms().getDeviceStatus(deviceId);

                            if (DeviceCache.containKey(deviceId)){

                                DeviceValCache.clear(deviceId);
                                DeviceCache.clear(deviceId);

                                sendChannelCloseCmd(deviceId);

                            }else if (deviceStatus != null && deviceStatus.isConnected()){

                                Query query = new Query(new Criteria("deviceId").is(deviceId));

                                List<ModbusParam> modbusParams = modbusParamDao.find(query).getContent();

                                Map<String, Object> paramMap = Maps.newConcurrentMap();
                                paramMap.put(DeviceCache.MODBUS_PARAM, modbusParams);
                                paramMap.put(DeviceCache.CNT, 1);

                                DeviceCache.put(deviceId, paramMap);

                                sendCmd(modbusParams.get(0));
                            }

                            // The reset also runs when the device is offline, so the next attempt
                            // is a full interval away.
                            cmdSendTimeCache.put(deviceId, System.currentTimeMillis());
                        }

                    }

                }
                LOGGER.info("end cmd:" + new Date());
                // A half-second pause between passes bounds how often the database and the device
                // status service are queried.
                Thread.sleep(500L);
            } catch (Exception e) {
                // Any Exception, for example from one device's status lookup or send, ends the
                // rest of this pass; the loop logs it, pauses and starts over, so the thread keeps
                // running.
                LOGGER.error(e.toString());
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e1) {
                    LOGGER.error(e1.toString());
                }
            }
        }
    }


    @Override
    public void setInterval(Integer timeInterval) {
        // The cache is written before the field so that a restart picks up the new value in init;
        // the controller has already refused values under 10.
        ccs.putObject(REDIS_KEY, timeInterval);
        LOGGER.info("timeInterval:" + timeInterval);
        this.setTimeInterval(timeInterval);
    }

    @Override
    public Integer getInterval() {
        // Returns this instance's field, not a fresh read of the cache.
        return this.timeInterval;
    }


    private void sendChannelCloseCmd(String deviceId){
        //新建一个命令发送下端指令
        DeviceMsg sendMsg = DeviceMsg.newMsgFromCloud();
        // deviceId packs a five-character type prefix followed by the device code, for example
        // MBRTU0001 becomes type MBRTU and id 0001; ids shorter than five characters make
        // substring throw, which the run loop catches.
        sendMsg.setTargetDeviceType(deviceId.substring(0,5));
        sendMsg.setTargetDeviceId(deviceId.substring(5));
        sendMsg.setMsgCode("9999");

        LOGGER.info("sendChannelCloseCmd " + deviceId + sendMsg.toString());
        modbusRtuConfig.getDms().sendMsg(sendMsg);
    }

    private void sendCmd(ModbusParam modbusParam) {
        //新建一个命令发送下端指令
        DeviceMsg sendMsg = DeviceMsg.newMsgFromCloud();

        String deviceId = modbusParam.getDeviceId();
        sendMsg.setTargetDeviceType(deviceId.substring(0,5));
        sendMsg.setTargetDeviceId(deviceId.substring(5));
        // DTUMB devices get the stored msgCode as the top-level code; every other type, such as
        // MBRTU, is sent code 89, with the stored code carried as subMsgCode.
        if (deviceId.startsWith("DTUMB")){
            sendMsg.setMsgCode(modbusParam.getMsgCode());
        }else {
            sendMsg.setMsgCode("89");
        }
        Map<String,Object> paramMap = Maps.newHashMap();
        paramMap.put("subMsgCode", modbusParam.getMsgCode());
        paramMap.put("deviceCode", deviceId.substring(5));
        if (deviceId.startsWith("DTUMB")){
            paramMap.put("msgCode", modbusParam.getMsgCode());
        }else {
            paramMap.put("msgCode", "89");
        }
        // The register window comes from the stored parameter: startRegister is sent as
        // startAddress, with registerNum registers read from slaveAddress.
        paramMap.put("startAddress", modbusParam.getStartRegister());
        paramMap.put("registerNum", modbusParam.getRegisterNum());
        paramMap.put("slaveAddress", modbusParam.getSlaveAddress());
        sendMsg.setParams(paramMap);

        LOGGER.info("sendCmd " + deviceId + sendMsg.toString());
        modbusRtuConfig.getDms().sendMsg(sendMsg);

    }

}
