/*
 * A Long per String key, kept in this process; the base of the command caches.
 */
package com.valdanix.modbus.rtu.data.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LongValueCache {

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
