/*
 * Receipt time (ms) of each write reply, keyed as ModbusDataService and getCmdSendRes build it.
 */
package com.valdanix.modbus.rtu.data.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class CmdResCache {

    private final Map<String, Long> cache = new ConcurrentHashMap<String, Long>();

    public boolean containsKey(String key) {
        return cache.containsKey(key);
    }

    public Long get(String key) {
        return cache.get(key);
    }

    public void put(String key, Long value) {
        cache.put(key, value);
    }
}
