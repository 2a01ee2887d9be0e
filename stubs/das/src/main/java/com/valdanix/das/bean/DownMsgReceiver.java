/*
 * Stand-in for the maker's downward channel: DeviceMsg JSON read from the DAS down topic is handed
 * to MsgSender.
 */
package com.valdanix.das.bean;

import com.alibaba.fastjson.JSON;
import com.valdanix.das.DasConfig;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.util.kafka.consumer.AbstractKafkaReceiver;
import com.valdanix.util.kafka.consumer.ReceiverConfig;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DownMsgReceiver extends AbstractKafkaReceiver {
    @Autowired
    private MsgSender msgSender;
    @Value("${kafka.bootstrap.servers}")
    private String servers;
    @Value("${das.down.topic}")
    private String downTopic;
    @Autowired
    private DasConfig dasConfig;

    @Override
    protected void subscribe(KafkaConsumer<String, String> consumer) {
        subscribeTopics(new String[] {downTopic});
    }

    @Override
    protected void config(ReceiverConfig config) {
        config.setKafkaServers(servers);
        config.setGroupId("das-" + dasConfig.getDasNodeId());
    }

    @Override
    public void process(ConsumerRecord<String, String> record) {
        msgSender.sendMsg(JSON.parseObject(record.value(), DeviceMsg.class));
    }
}
