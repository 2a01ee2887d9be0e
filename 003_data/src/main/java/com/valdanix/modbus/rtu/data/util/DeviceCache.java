/*
 * Keeps a process-wide table, shared across threads, from device id to a per-device map that holds
 * a ModbusParam list under MODBUS_PARAM and an Integer under CNT. A device must be registered with
 * put before getParams, getCount or setCount is called, because those methods dereference its map
 * without a null check.
 */
package com.valdanix.modbus.rtu.data.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.modbus.rtu.data.model.ModbusParam;

import java.util.List;
import java.util.Map;

public class DeviceCache {
    public static final String MODBUS_PARAM = "modbusParam";
    public static final String CNT = "count";

    /**
     * The concurrent map covers only the outer table; each inner map is the caller's own object
     * and setCount changes it in place.
     */
    private static Map<String,Map<String,Object>> deviceCache = Maps.newConcurrentMap();

    public static void put(String deviceId, Map<String,Object> modbusParams) {
        deviceCache.put(deviceId,modbusParams);
    }
    public static void clear() {
        deviceCache.clear();
    }
    public static void clear(String deviceId) {
        deviceCache.remove(deviceId);
    }

    public static List<ModbusParam> getParams(String deviceId) {
        Map<String, Object> modbusParams = deviceCache.get(deviceId);
        return (List<ModbusParam>)modbusParams.get(MODBUS_PARAM);
    }

    public static int getCount(String deviceId) {
        Map<String, Object> modbusParams = deviceCache.get(deviceId);
        // Unboxing throws NullPointerException when no count was stored.
        return (Integer)modbusParams.get(CNT);
    }

    public static void setCount(String deviceId,int count) {
        Map<String, Object> modbusParams = deviceCache.get(deviceId);
        modbusParams.put(CNT,count);
        deviceCache.put(deviceId,modbusParams);
    }

    public static boolean containKey(String deviceId) {
        return deviceCache.containsKey(deviceId);
    }

    /**
     * Builds a new list of every id still cached, so devices removed by clear(deviceId) no longer
     * appear.
     */
    public static List<String> getUnfinishedDevices() {
        List<String> deviceIds = Lists.newArrayList();
        for (Map.Entry<String, Map<String, Object>> entry : deviceCache.entrySet()) {
            deviceIds.add(entry.getKey());
        }
        return deviceIds;
    }

}
