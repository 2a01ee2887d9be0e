/*
 * Stand-in for the maker's central cache client, as its callers use it.
 */
package com.valdanix.common.service;

public interface ICentralCacheService {

    boolean containsKey(String key);

    void putObject(String key, Object value);

    <T> T getObject(String key, Class<T> clazz);
}
