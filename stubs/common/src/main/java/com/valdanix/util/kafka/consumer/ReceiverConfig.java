/*
 * Stand-in for the maker's Kafka receiver settings: brokers and consumer group.
 */
package com.valdanix.util.kafka.consumer;

public class ReceiverConfig {
    private String kafkaServers;
    private String groupId;

    public String getKafkaServers() {
        return kafkaServers;
    }

    public void setKafkaServers(String kafkaServers) {
        this.kafkaServers = kafkaServers;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
