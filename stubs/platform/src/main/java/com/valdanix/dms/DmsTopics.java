/*
 * Stand-in for the maker's platform topic names of published device messages.
 */
package com.valdanix.dms;

public class DmsTopics {

    public static String getTopicByDeviceType(String deviceType) {
        return "dms-up-" + deviceType;
    }
}
