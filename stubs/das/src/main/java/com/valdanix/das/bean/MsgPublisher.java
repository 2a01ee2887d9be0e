/*
 * Stand-in for the maker's upward channel: each message goes to Kafka as CacheMsgWrap JSON on the
 * topic of its source device type. Sending runs on its own thread, so no Netty thread waits on Kafka.
 */
package com.valdanix.das.bean;

import com.alibaba.fastjson.JSON;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.pojo.CacheMsgWrap;
import com.valdanix.dms.KDmsTopics;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MsgPublisher {
    private static final Logger LOGGER = LoggerFactory.getLogger(MsgPublisher.class);

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final KafkaProducer<String, String> producer;

    public MsgPublisher(@Value("${kafka.bootstrap.servers}") String servers) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, 5000);
        producer = new KafkaProducer<String, String>(props);
    }

    public void publish(final IMsg msg) {
        final String topic = KDmsTopics.getTopicByDeviceType(msg.getSourceDeviceType());
        final String json = JSON.toJSONString(new CacheMsgWrap(msg));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    producer.send(new ProducerRecord<String, String>(topic, msg.getSourceDeviceId(), json));
                } catch (Exception e) {
                    LOGGER.error("publish to " + topic + " failed: " + json, e);
                }
            }
        });
    }

    @PreDestroy
    private void close() {
        executor.shutdownNow();
        producer.close();
    }
}
