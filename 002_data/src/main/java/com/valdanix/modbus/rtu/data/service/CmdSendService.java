/*
 * Runs a background loop that repeatedly polls Modbus RTU devices. Each cycle it sends a
 * channel-close message to every device that did not finish its last round and resets both caches.
 * It then reads the distinct device ids from the "modbus_param" Mongo collection and, for each
 * connected device, caches its command list with a count of 1 and sends the first command.
 * ModbusDataService handles the replies, advancing the count and sending the later commands. The
 * interval between cycles is held in a field backed by a central cache key: it is loaded at
 * startup, changed through setInterval, and read by the loop at each sleep.
 */
package com.valdanix.modbus.rtu.data.service;

import com.google.common.collect.Maps;
import com.valdanix.common.service.ICentralCacheService;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.dms.entity.DeviceStatus;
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

@Service(CmdSendService.BEAN_NAME)
public class CmdSendService implements Runnable, ICmdSendService {

    public static final Logger LOGGER	= LoggerFactory.getLogger(CmdSendService.class);

    public static final String BEAN_NAME = "CmdSendService";

    /**
     * Cache key under which the interval is shared; a value already stored there overrides the
     * configured property at startup.
     */
    private static final String REDIS_KEY = "modbus.rtu.time.interval";

    /**
     * Volatile so that the stop flag set by onDestroy on the container thread is seen by the loop
     * thread; the loop only notices it after its current sleep ends.
     */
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

    /**
     * Default interval in seconds, used only when the cache holds no value yet.
     */
    @Value("${cmd.time.interval}")
    private Integer timeInterval;

    public Integer getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(Integer timeInterval) {
        this.timeInterval = timeInterval;
    }

    @PostConstruct
    private void init() {
        // A cached value wins when present, so an interval set through the controller survives a
        // restart; otherwise the configured default is stored for later readers.
        if (!ccs.containsKey(REDIS_KEY)) {
            ccs.putObject(REDIS_KEY, timeInterval);
        } else {
            timeInterval = ccs.getObject(REDIS_KEY, Integer.class);
        }
        LOGGER.info("timeInterval is " + timeInterval);
        // The thread starts only after timeInterval is resolved, because the loop multiplies it
        // into its sleep.
        startThread();
    }

    private void startThread() {
        Thread t = new Thread(this);// 创建一个线程
        t.setName("CmdSendService-Thread" + 0);
        // A new thread inherits daemon status and priority from the thread that creates it; these
        // checks reset both, so the JVM waits for this thread and it runs at normal priority.
        if (t.isDaemon()) {
            t.setDaemon(false);// 设置为非守护线程
        }
        if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY);// 设置线程的优先级为默认
        }

        t.start();// 启动线程，线程将进入runnable状态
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
            	// 先关闭未完成设备的通道
	            List<String> unFinishedDeviceIds = DeviceCache.getUnfinishedDevices();
	            for (String unFinishedDeviceId : unFinishedDeviceIds) {
	                LOGGER.error("close channel:" + unFinishedDeviceId);
	                sendChannelCloseCmd(unFinishedDeviceId);
	            }
                // Both caches are reset before a new round, so counts and values from the previous
                // round are not mixed into this one.
                DeviceCache.clear();
                DeviceValCache.clear();
				// Fixed 3 second pause between closing channels and sending new commands.
				Thread.sleep(3000);

	            //发送命令查询所有的设备参数
                LOGGER.info("start cmd:" + new Date());
                // distinct yields each device id once, even though the collection holds one
                // document per command.
                List<String> deviceIds = mongoTemplate.getCollection("modbus_param").distinct("deviceId");
                for (String deviceId : deviceIds) {
					// 查询一次并且缓存
					Query query = new Query(new Criteria("deviceId").is(deviceId));
					// The commands are loaded before the online check, so they are fetched even
					// for a device that is then skipped; only connected devices get a cache entry.
					List<ModbusParam> modbusParams = modbusParamDao.find(query).getContent();
					// 判断是否在线
					DeviceStatus deviceStatus = modbusRtuConfig.getDms().getDeviceStatus(deviceId);
					if (deviceStatus != null && deviceStatus.isConnected()) {
						Map<String, Object> paramMap = Maps.newConcurrentMap();
						// CNT starts at 1 because the first command is sent right here, and the
						// reply handler reads count-1 as the index of the command a reply answers.
						// Trace: with 3 commands, the first reply arrives with count 1, maps to
						// index 0, and triggers command index 1.
						paramMap.put(DeviceCache.MODBUS_PARAM, modbusParams);
						paramMap.put(DeviceCache.CNT, 1);
						DeviceCache.put(deviceId, paramMap);
						// Only the first command is sent here; the rest follow one at a time from
						// the reply handler.
						sendCmd(modbusParams.get(0));
					}
                }
                LOGGER.info("end cmd:" + new Date());

                // 等待
                Thread.sleep(timeInterval * 1000L);
            } catch (Exception e) {
                LOGGER.error(e.toString());
                try {
                    // After any failure the loop still waits a full interval before retrying, so a
                    // failing query or send does not make it spin.
                    Thread.sleep(timeInterval * 1000L);
                } catch (InterruptedException e1) {
                    LOGGER.error(e1.toString());
                }
            }
        }
    }

    @Override
    public void setInterval(Integer timeInterval) {
        // The value is written to the cache first, so a restart picks it up, and then to the
        // field, which the loop reads at its next sleep; a sleep already in progress keeps its old
        // length.
        ccs.putObject(REDIS_KEY, timeInterval);
        LOGGER.info("timeInterval:" + timeInterval);
        setTimeInterval(timeInterval);
    }

    @Override
    public Integer getInterval() {
        return timeInterval;
    }

    private void sendChannelCloseCmd(String deviceId) {
        DeviceMsg sendMsg = DeviceMsg.newMsgFromCloud();
        // The first five characters of the id are taken as the device type and the rest as the
        // device code, so ids shorter than five characters make substring throw.
        sendMsg.setTargetDeviceType(deviceId.substring(0, 5));
        sendMsg.setTargetDeviceId(deviceId.substring(5));
        sendMsg.setMsgCode("9999");

        LOGGER.info("sendChannelCloseCmd " + deviceId + sendMsg.toString());
        modbusRtuConfig.getDms().sendMsg(sendMsg);
    }

    private void sendCmd(ModbusParam modbusParam) {
        DeviceMsg sendMsg = DeviceMsg.newMsgFromCloud();
        String deviceId = modbusParam.getDeviceId();
        sendMsg.setTargetDeviceType(deviceId.substring(0, 5));
        sendMsg.setTargetDeviceId(deviceId.substring(5));
        // Ids beginning with "DTUMB" carry the stored message code both in the envelope and in
        // params; other ids use "89" in both places. The stored code always goes into subMsgCode.
        if (deviceId.startsWith("DTUMB")) {
            sendMsg.setMsgCode(modbusParam.getMsgCode());
        } else {
            sendMsg.setMsgCode("89");
        }
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("subMsgCode", modbusParam.getMsgCode());
        paramMap.put("deviceCode", deviceId.substring(5));
        if (deviceId.startsWith("DTUMB")) {
            paramMap.put("msgCode", modbusParam.getMsgCode());
        } else {
            paramMap.put("msgCode", "89");
        }

        // These three values tell the device which registers to read and which slave to address.
        paramMap.put("startAddress", modbusParam.getStartRegister());
        paramMap.put("registerNum", modbusParam.getRegisterNum());
        paramMap.put("slaveAddress", modbusParam.getSlaveAddress());
        sendMsg.setParams(paramMap);
        LOGGER.info("sendCmd " + deviceId + sendMsg.toString());
        modbusRtuConfig.getDms().sendMsg(sendMsg);
    }
}
