/*
 * Stand-in for the maker's central cache server: an in-memory map in this process, so its values
 * last as long as the process.
 */
package com.valdanix.common.service;

import com.alibaba.fastjson.util.TypeUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class MemoryCentralCacheService implements ICentralCacheService {
    private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

    @Override
    public boolean containsKey(String key) {
        return cache.containsKey(key);
    }

    @Override
    public void putObject(String key, Object value) {
        cache.put(key, value);
    }

    @Override
    public <T> T getObject(String key, Class<T> clazz) {
        return TypeUtils.castToJavaBean(cache.get(key), clazz);
    }
}
