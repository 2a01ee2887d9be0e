/*
 * Holds the latest values per device and slave address in a process-wide two-level map, merging
 * new values into existing ones instead of replacing them. Reads return the live inner maps, or
 * null for an unknown device or slave.
 */
package com.valdanix.modbus.rtu.data.util;

import com.google.common.collect.Maps;

import java.util.Map;

public class DeviceValCache {

    private static Map<String,Map<String,Map<String,Object>>> deviceValCache = Maps.newConcurrentMap();

    public static void clear() {
        deviceValCache.clear();
    }
    public static void clear(String deviceId) {
        deviceValCache.remove(deviceId);
    }

    public static Map<String, Object> getParams(String deviceId,String slaveAddress) {
        Map<String, Map<String, Object>> deviceMap = deviceValCache.get(deviceId);
        return deviceMap == null ? null : deviceMap.get(slaveAddress);
    }
    public static Map<String,Map<String,Object>> getParams(String deviceId) {
        return deviceValCache.get(deviceId);
    }

    /**
     * Existing slave values are merged with putAll, so stored {a=1,b=2} plus {b=3} gives
     * {a=1,b=3}.
     */
    public static void setParams(String deviceId,String slaveAddress,Map<String,Object> vals) {
        Map<String, Map<String, Object>> deviceMap = deviceValCache.get(deviceId);
        if (deviceMap == null) {
            // A new device gets a plain HashMap, which is not itself concurrent.
            Map<String, Map<String, Object>> slaveMap = Maps.newHashMap();
            slaveMap.put(slaveAddress,vals);
            deviceValCache.put(deviceId,slaveMap);
        } else {
            Map<String, Object> valMap = deviceMap.get(slaveAddress);
            if (valMap == null) {
                // The caller's map is stored directly, so later merges modify that map.
                deviceMap.put(slaveAddress,vals);
                deviceValCache.put(deviceId,deviceMap);
            } else {
                valMap.putAll(vals);
                deviceMap.put(slaveAddress,valMap);
                deviceValCache.put(deviceId,deviceMap);
            }
        }
    }
}
