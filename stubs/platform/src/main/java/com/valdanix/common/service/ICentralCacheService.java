/*
 * Stand-in for the maker's central cache client, as its callers use it.
 */
package com.valdanix.common.service;

public interface ICentralCacheService {

    boolean containsKey(String key);

    void putObject(String key, Object value);

    Object getObject(String key, Class<?> clazz);
}
