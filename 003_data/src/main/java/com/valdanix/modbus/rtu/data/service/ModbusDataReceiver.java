/*
 * Consumes Kafka records reported by MBRTU and DTUMB devices and hands each record's topic and raw
 * text to ModbusDataService.handleMessage. The base receiver calls config for connection settings
 * and subscribe for the topic list, then process once per record.
 */
package com.valdanix.modbus.rtu.data.service;

import com.valdanix.dms.KDmsTopics;
import com.valdanix.util.kafka.consumer.AbstractKafkaReceiver;
import com.valdanix.util.kafka.consumer.ReceiverConfig;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @Description 接收下端上报的数据并作处理
 */
@Service
public class ModbusDataReceiver extends AbstractKafkaReceiver {

    @Autowired
    private ModbusDataService modbusDataService;

    @Value("${kafka.bootstrap.servers}")
    private String brokers;
    @Value("${kafka.group.id}")
    private String groupId;

    @Override
    protected void subscribe(KafkaConsumer<String, String> consumer) {
        // The topics come from the same two type prefixes that CmdSendService places in front of
        // device codes.
        String[] topics = new String[]{KDmsTopics.getTopicByDeviceType("MBRTU"), KDmsTopics.getTopicByDeviceType("DTUMB")};

        subscribeTopics(topics);
    }

    @Override
    protected void config(ReceiverConfig config) {
        // Brokers and group id come from properties; instances sharing a group id split the
        // records between them.
        config.setKafkaServers(brokers);
        config.setGroupId(groupId);
    }

    @Override
    public void process(final ConsumerRecord<String, String> record) {
        String topic = record.topic();
        String value = record.value();

        modbusDataService.handleMessage(topic, value);
    }

}
