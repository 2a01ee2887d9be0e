/*
 * Stand-in for the maker's listener base of published platform messages.
 */
package com.valdanix.common.service;

public abstract class AbstractMessageListener {

    protected abstract void handleMessage(String topic, String jsonMsg);
}
