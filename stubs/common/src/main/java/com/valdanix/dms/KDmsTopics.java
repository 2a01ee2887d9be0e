/*
 * Stand-in for the maker's Kafka topic names: device messages go up on one topic per device type.
 */
package com.valdanix.dms;

public class KDmsTopics {

    public static String getTopicByDeviceType(String deviceType) {
        return "kdms-up-" + deviceType;
    }
}
