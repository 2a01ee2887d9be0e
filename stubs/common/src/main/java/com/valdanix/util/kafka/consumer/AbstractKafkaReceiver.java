/*
 * Stand-in for the maker's Kafka receiver base: after injection it takes its settings from config,
 * makes a consumer of String keys and values, lets subscribe choose the topics and polls in its own
 * thread, handing each record to process. What process throws is logged and the next record goes on.
 */
package com.valdanix.util.kafka.consumer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractKafkaReceiver implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractKafkaReceiver.class);

    private KafkaConsumer<String, String> consumer;
    private volatile boolean running = true;

    protected abstract void subscribe(KafkaConsumer<String, String> consumer);

    protected abstract void config(ReceiverConfig config);

    public abstract void process(ConsumerRecord<String, String> record);

    protected void subscribeTopics(String[] topics) {
        consumer.subscribe(Arrays.asList(topics));
    }

    @PostConstruct
    private void start() {
        ReceiverConfig config = new ReceiverConfig();
        config(config);
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, config.getKafkaServers());
        props.put(ConsumerConfig.GROUP_ID_CONFIG, config.getGroupId());
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        consumer = new KafkaConsumer<String, String>(props);
        subscribe(consumer);
        Thread t = new Thread(this, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        try {
            while (running) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    try {
                        process(record);
                    } catch (Exception e) {
                        LOGGER.error("process record failed: " + record.value(), e);
                    }
                }
            }
        } catch (WakeupException e) {
            // stopped
        } finally {
            consumer.close();
        }
    }

    @PreDestroy
    private void stop() {
        running = false;
        consumer.wakeup();
    }
}
