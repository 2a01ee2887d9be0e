/*
 * Runs the Modbus RTU data service against an in-memory MongoDB and checks its REST endpoints, its
 * polling of devices and its handling of upstream replies. Replies are handed straight to
 * ModbusDataReceiver.process as Kafka records. The mocked ModbusRtuConfig hands out DMS, OPC and
 * MPS handles that only record what they get in static lists. Those lists and the context are
 * shared by all tests and never cleared, so each test uses its own device codes and filters by
 * them. awaitDms polls because the polling thread sends on its own schedule.
 */
package com.valdanix.modbus.rtu.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.doReturn;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.valdanix.common.service.ICentralCacheService;
import com.valdanix.das.common.BusinessDataEnum;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.pojo.CacheMsgWrap;
import com.valdanix.dms.IDeviceManageService;
import com.valdanix.dms.entity.DeviceStatus;
import com.valdanix.modbus.rtu.data.config.ModbusRtuConfig;
import com.valdanix.modbus.rtu.data.dao.IntervalTimeConfigDao;
import com.valdanix.modbus.rtu.data.job.SynchronizationCacheJob;
import com.valdanix.modbus.rtu.data.model.IntervalTimeConfig;
import com.valdanix.modbus.rtu.data.service.ModbusDataReceiver;
import com.valdanix.mps.MyMsg;
import com.valdanix.mps.service.IMsgPubService;
import com.valdanix.opc.data.dto.SimpleDataDto;
import com.valdanix.opc.data.service.IOpcService;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.mock.mockito.MockReset;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Runs the data service over an in-process MongoDB; Kafka records are handed to the receiver as its
 * consumer does, and DMS, OPC and MPS are recorded through ModbusRtuConfig's handles.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ModbusRtuDataApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT)
public class ModbusRtuDataApplicationTest {
    private static final String RTU = "/device/data/modbus/rtu/";
    private static final String PARAM = "/device/data/modbus/param/";

    static {
        // The server binds a free local port, and the URI is set as a system property so the data
        // service's Mongo connection points at it.
        MongoServer mongo = new MongoServer(new MemoryBackend());
        System.setProperty("spring.data.mongodb.uri", "mongodb://127.0.0.1:" + mongo.bind().getPort() + "/modbus");
        System.setProperty("logging.level.org.apache.kafka", "ERROR");
    }

    /**
     * Synchronized lists, because service threads add to them while tests read. Iterating still
     * needs a lock on the list, which opcSent and awaitDms take.
     */
    private static final List<IMsg> dmsSent = Collections.synchronizedList(new ArrayList<IMsg>());
    private static final List<SimpleDataDto> opcSent = Collections.synchronizedList(new ArrayList<SimpleDataDto>());
    private static final List<MyMsg> mpsSent = Collections.synchronizedList(new ArrayList<MyMsg>());

    /**
     * NONE keeps the stubs between tests; without it the mock would be reset after each test.
     */
    @MockBean(reset = MockReset.NONE)
    private ModbusRtuConfig modbusRtuConfig;
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ModbusDataReceiver receiver;
    @Autowired
    private ICentralCacheService ccs;
    @Autowired
    private IntervalTimeConfigDao intervalTimeConfigDao;
    @Autowired
    private SynchronizationCacheJob synchronizationCacheJob;

    @Before
    public void recordHandles() {
        // Every device reports as online, and each message sent to a device is recorded for
        // awaitDms.
        doReturn(new IDeviceManageService() {
            public DeviceStatus getDeviceStatus(String deviceId) {
                return new DeviceStatus(true);
            }

            public void sendMsg(IMsg msg) {
                dmsSent.add(msg);
            }
        }).when(modbusRtuConfig).getDms();
        doReturn(new IOpcService() {
            public void send2Opc(List<SimpleDataDto> datas, String deviceType) {
                // Every OPC send is expected to be for device type MBRTU.
                assertEquals("MBRTU", deviceType);
                opcSent.addAll(datas);
            }
        }).when(modbusRtuConfig).getOPC();
        doReturn(new IMsgPubService() {
            public void putToQueue(MyMsg msg) {
                mpsSent.add(msg);
            }
        }).when(modbusRtuConfig).getMps();
    }

    @Test
    public void globalIntervalIsSetReadAndRefusedBelowTen() {
        // Code 0 means accepted. 5 is refused with code 1, and the stored 30 is kept.
        assertEquals(0, get(RTU + "setTimeInterval?timeInterval=30").get("code"));
        assertEquals(30, get(RTU + "getTimeInterval").get("data"));
        assertEquals(1, get(RTU + "setTimeInterval?timeInterval=5").get("code"));
        assertEquals(30, get(RTU + "getTimeInterval").get("data"));
    }

    @Test
    public void deviceIntervalIsStoredCachedAndRestoredByTheJob() {
        // The interval is saved in Mongo under the device code and cached under
        // modbus:device:interval: plus that code.
        assertEquals(0, get(RTU + "setDeviceInterval?deviceCode=MBRTUS3&interval=20").get("code"));
        assertEquals(20L, intervalTimeConfigDao.findOne("MBRTUS3").getIntervalTime().longValue());
        assertEquals(Long.valueOf(20L), ccs.getObject("modbus:device:interval:MBRTUS3", Long.class));

        IntervalTimeConfig lost = new IntervalTimeConfig();
        lost.setDeviceId("MBRTUS3LOST");
        lost.setIntervalTime(40L);
        // Saved only through the DAO, so the cache lacks it until the job's doJob, called by
        // reflection, copies stored intervals into the cache.
        intervalTimeConfigDao.save(lost);
        ReflectionTestUtils.invokeMethod(synchronizationCacheJob, "doJob");
        assertEquals(Long.valueOf(40L), ccs.getObject("modbus:device:interval:MBRTUS3LOST", Long.class));
    }

    @Test
    public void modbusParamsAreAddedUpdatedQueriedAndDeleted() {
        // An add with only deviceId is refused, and its message starts with the first missing
        // field, msgCode. A repeated id, s4a, is refused as well.
        Map<String, Object> missing = post("add", ImmutableMap.<String, Object>of("deviceId", "MBRTUS4"));
        assertNotEquals(0, missing.get("code"));
        assertTrue(missing.get("msg").toString().startsWith("msgCode"));
        assertEquals(0, post("add", param("s4a", "MBRTUS4", 1, "03", 0, 2, "T4")).get("code"));
        assertEquals(0, post("add", param("s4b", "MBRTUS4", 2, "03", 0, 2, "T4")).get("code"));
        assertNotEquals(0, post("add", param("s4a", "MBRTUS4", 1, "03", 0, 2, "T4")).get("code"));

        // An update with only registerNum changes just that field, so slaveAddress and terantId
        // keep their values. An update for an unknown id is refused.
        assertEquals(0, post("update", ImmutableMap.<String, Object>of("id", "s4a", "registerNum", 8)).get("code"));
        assertNotEquals(0, post("update", ImmutableMap.<String, Object>of("id", "none", "registerNum", 8)).get("code"));
        Map<?, ?> updated = (Map<?, ?>) get(PARAM + "getModbusParamById?id=s4a").get("data");
        assertEquals(8, updated.get("registerNum"));
        assertEquals(1, updated.get("slaveAddress"));
        assertEquals("T4", updated.get("terantId"));

        // start=0&limit=1 returns one item, but total counts both T4 params. Adding slaveAddress=2
        // narrows the result to s4b.
        Map<?, ?> page = (Map<?, ?>) get(PARAM + "getModbusParams?terantId=T4&start=0&limit=1").get("data");
        assertEquals(2, page.get("total"));
        assertEquals(1, ((List<?>) page.get("items")).size());
        Map<?, ?> bySlave = (Map<?, ?>) get(PARAM + "getModbusParams?terantId=T4&slaveAddress=2").get("data");
        assertEquals(1, bySlave.get("total"));
        assertEquals("s4b", ((Map<?, ?>) ((List<?>) bySlave.get("items")).get(0)).get("id"));

        assertEquals(0, get(PARAM + "delete?id=s4a").get("code"));
        assertNull(get(PARAM + "getModbusParamById?id=s4a").get("data"));
    }

    @Test
    public void devicesArePolledAndAnUnansweredReadIsClosed() throws Exception {
        get(RTU + "setDeviceInterval?deviceCode=MBRTUS5&interval=1");
        get(RTU + "setDeviceInterval?deviceCode=DTUMBS5&interval=1");
        // Each device code is a type prefix plus an id: MBRTUS5 is polled as type MBRTU, id S5,
        // and DTUMBS5 as type DTUMB, id S5.
        post("add", param("s5m", "MBRTUS5", 3, "04", 16, 4, "T5"));
        post("add", param("s5d", "DTUMBS5", 2, "03", 8, 2, "T5"));

        // MBRTU devices get code 89 with the Modbus function in subMsgCode, and startRegister is
        // sent as startAddress. DTUMB devices get the function itself (03) as the message code.
        IMsg read = awaitDms("MBRTU", "S5", "89");
        assertEquals(ImmutableMap.of("subMsgCode", "04", "startAddress", 16, "registerNum", 4, "slaveAddress", 3),
                subMap(read.getParams(), "subMsgCode", "startAddress", "registerNum", "slaveAddress"));
        IMsg dtuRead = awaitDms("DTUMB", "S5", "03");
        assertEquals(ImmutableMap.of("startAddress", 8, "registerNum", 2, "slaveAddress", 2),
                subMap(dtuRead.getParams(), "startAddress", "registerNum", "slaveAddress"));
        // No reply is fed for MBRTU S5, so its read stays unanswered and a 9999 close command
        // follows.
        awaitDms("MBRTU", "S5", "9999");
    }

    @Test
    public void pollingThreadEndsWhenItsServiceIsClosed() throws Exception {
        // The shared test context already runs a thread with this name, so existing ones are set
        // aside and exactly one new thread must come from the second context.
        Set<Thread> others = pollingThreads();
        // server.port=0 lets the second context choose its own port; it shares the Mongo URI set
        // as a system property.
        ConfigurableApplicationContext service = SpringApplication.run(ModbusRtuDataApplication.class,
                "--server.port=0");
        Set<Thread> started = pollingThreads();
        started.removeAll(others);
        assertEquals(1, started.size());
        service.close();
        Thread polling = started.iterator().next();
        // Waits up to 5 s for the thread to stop after its context is closed.
        polling.join(5000);
        assertFalse(polling.isAlive());
    }

    private static Set<Thread> pollingThreads() {
        Set<Thread> threads = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("CmdSendService-Thread0")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void registerRepliesWalkTheReadListAndSendValuesToOpc() throws Exception {
        get(RTU + "setDeviceInterval?deviceCode=MBRTUS6&interval=60");
        // The first read goes to slave 1. The second 89 for S6 goes to slave 2 only after slave
        // 1's reply has been received.
        post("add", param("s6a", "MBRTUS6", 1, "03", 0, 2, "T6"));
        post("add", param("s6b", "MBRTUS6", 2, "04", 10, 1, "T6"));
        assertEquals(1, awaitDms("MBRTU", "S6", "89").getParams().get("slaveAddress"));

        receive(reply("S6", BusinessDataEnum.REGISTER_VAL, ImmutableMap.<String, Object>of("slaveAddress", 1,
                "msgCode", "03", "registerValList", Arrays.asList(11, 12), "currentTime", 1000L)));
        assertEquals(2, awaitDms("MBRTU", "S6", "89", 2).getParams().get("slaveAddress"));
        // With only slave 1 answered, OPC has nothing for S6 yet.
        assertTrue(opcSent("S6").isEmpty());

        receive(reply("S6", BusinessDataEnum.REGISTER_VAL, ImmutableMap.<String, Object>of("slaveAddress", 2,
                "msgCode", "04", "registerValList", Arrays.asList(7), "currentTime", 2000L)));
        Map<String, Object> values = new HashMap<String, Object>();
        for (SimpleDataDto data : opcSent("S6")) {
            values.put(data.getDeviceId(), data.getDatas());
        }
        // OPC ids are the device code plus the slave address. Keys are a function digit (3 for 03,
        // 4 for 04) followed by the 1-based register number in five digits, so start 10 gives
        // 400011. Each reply's currentTime is added alongside the values.
        assertEquals(ImmutableMap.of(
                "S61", ImmutableMap.of("300001", 11, "300002", 12, "currentTime", 1000L),
                "S62", ImmutableMap.of("400011", 7, "currentTime", 2000L)), values);
    }

    @Test
    public void writeRepliesGoToOpcAndMpsAndAreRecorded() {
        // Reads the receipt time recorded for this write key; it is 0 before any reply arrives.
        String res = RTU + "getCmdSendRes?deviceCode=S7&slaveAddress=1&msgCode=06&writeAddress=5";
        assertEquals(0, get(res).get("data"));

        receive(reply("S7", BusinessDataEnum.SET_VAL_RES, ImmutableMap.<String, Object>of("slaveAddress", 1,
                "msgCode", "06", "writeAddress", 5, "registerVal", 42, "currentTime", 3000L)));

        // A 06 write at address 5 goes to OPC as 300006 and a 05 write as 100006, with no
        // currentTime added, unlike read values. Each write reply also goes to MPS tagged
        // MODBUS_CMD_RES and is recorded for getCmdSendRes.
        assertEquals(ImmutableMap.of("300006", 42), opcSent("S7").get(0).getDatas());
        MyMsg cmdRes = mpsSent.get(mpsSent.size() - 1);
        assertEquals(BusinessDataEnum.MODBUS_CMD_RES, cmdRes.getTag());
        assertEquals("S7", cmdRes.getSourceDeviceId());
        assertTrue(((Number) get(res).get("data")).longValue() > 0);

        receive(reply("S7", BusinessDataEnum.SET_VAL_RES, ImmutableMap.<String, Object>of("slaveAddress", 1,
                "msgCode", "05", "writeAddress", 5, "registerVal", 1, "currentTime", 3000L)));
        assertEquals(ImmutableMap.of("100006", 1), opcSent("S7").get(1).getDatas());
        assertEquals(1, mpsSent.get(mpsSent.size() - 1).getParams().get("coilVal"));
    }

    @Test
    public void recordsThatAreNotAWrappedMessageAreDropped() {
        // JSON null, a record without msg, and an untagged message all produce no OPC or MPS
        // output. The checks follow with no wait, which relies on process handling each record
        // before it returns.
        int mps = mpsSent.size();
        receive("null");
        receive("{\"other\":1}");
        receive("{\"msg\":{\"msgCode\":\"09\",\"sourceDeviceType\":\"MBRTU\",\"sourceDeviceId\":\"S8\"}}");
        assertTrue(opcSent("S8").isEmpty());
        assertEquals(mps, mpsSent.size());
    }

    private void receive(String json) {
        // Topic kdms-up-MBRTU, partition 0, offset 0, with no key.
        receiver.process(new ConsumerRecord<String, String>("kdms-up-MBRTU", 0, 0, null, json));
    }

    private static String reply(String deviceCode, BusinessDataEnum tag, Map<String, Object> params) {
        DeviceMsg msg = DeviceMsg.newMsgToCloud("09");
        msg.setSourceDevice("MBRTU", deviceCode);
        msg.getParams().putAll(params);
        msg.setTag(tag);
        // Wrapped in CacheMsgWrap and serialized with fastjson, so the message sits under a msg
        // key as the receiver reads it.
        return JSON.toJSONString(new CacheMsgWrap(msg));
    }

    private static List<SimpleDataDto> opcSent(String deviceCode) {
        List<SimpleDataDto> sent = new ArrayList<SimpleDataDto>();
        synchronized (opcSent) {
            for (SimpleDataDto data : opcSent) {
                // A prefix match keeps entries such as S61 and S62, whose ids append a slave
                // address to the code.
                if (data.getDeviceId().startsWith(deviceCode)) {
                    sent.add(data);
                }
            }
        }
        return sent;
    }

    private static IMsg awaitDms(String type, String code, String msgCode) throws InterruptedException {
        return awaitDms(type, code, msgCode, 1);
    }

    /** Waits for the nth message of this code that DMS was given for the device. */
    private static IMsg awaitDms(String type, String code, String msgCode, int nth) throws InterruptedException {
        // Up to 100 polls 100 ms apart, about 10 s in all.
        for (int i = 0; i < 100; i++) {
            int seen = 0;
            synchronized (dmsSent) {
                for (IMsg msg : dmsSent) {
                    if (type.equals(msg.getTargetDeviceType()) && code.equals(msg.getTargetDeviceId())
                            && msgCode.equals(msg.getMsgCode()) && ++seen == nth) {
                        return msg;
                    }
                }
            }
            Thread.sleep(100);
        }
        fail("DMS got no " + msgCode + " for " + type + code);
        // Never reached because fail throws; the return is needed for the method to compile.
        return null;
    }

    private static Map<String, Object> subMap(Map<String, Object> map, String... keys) {
        Map<String, Object> sub = new HashMap<String, Object>();
        for (String key : keys) {
            sub.put(key, map.get(key));
        }
        return sub;
    }

    private static Map<String, Object> param(String id, String deviceId, int slave, String msgCode, int start,
            int num, String terantId) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("id", id);
        param.put("deviceId", deviceId);
        param.put("slaveAddress", slave);
        param.put("msgCode", msgCode);
        // The stored field is startRegister; the polled command carries it as startAddress.
        param.put("startRegister", start);
        param.put("registerNum", num);
        param.put("terantId", terantId);
        return param;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> get(String url) {
        return rest.getForObject(url, Map.class);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String action, Map<String, Object> body) {
        return rest.postForObject(PARAM + action, body, Map.class);
    }
}
