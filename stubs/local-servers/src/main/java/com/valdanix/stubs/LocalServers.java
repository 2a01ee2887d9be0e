/*
 * Stand-in for the platform's MongoDB and Kafka on this machine: an in-memory MongoDB
 * (mongo-java-server) in this process, and a single-node KRaft Kafka broker in a child JVM on a
 * freshly formatted log dir. Runs until stopped.
 */
package com.valdanix.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.common.Uuid;

public class LocalServers {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = LocalServers.class.getResourceAsStream("/local-servers.properties")) {
            settings.load(in);
        }
        String host = settings.getProperty("host");
        int mongoPort = Integer.parseInt(settings.getProperty("mongo.port"));
        int kafkaPort = Integer.parseInt(settings.getProperty("kafka.port"));
        int controllerPort = Integer.parseInt(settings.getProperty("kafka.controller.port"));

        MongoServer mongo = new MongoServer(new MemoryBackend());
        mongo.bind(host, mongoPort);

        File dir = Files.createTempDirectory("kafka-kraft").toFile();
        Properties server = new Properties();
        server.setProperty("process.roles", "broker,controller");
        server.setProperty("node.id", "1");
        server.setProperty("controller.quorum.voters", "1@" + host + ":" + controllerPort);
        server.setProperty("listeners", "PLAINTEXT://" + host + ":" + kafkaPort + ",CONTROLLER://" + host + ":" + controllerPort);
        server.setProperty("advertised.listeners", "PLAINTEXT://" + host + ":" + kafkaPort);
        server.setProperty("controller.listener.names", "CONTROLLER");
        server.setProperty("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        server.setProperty("log.dirs", new File(dir, "logs").getPath());
        // A lone broker cannot meet Kafka's default replication factor of 3 for its internal
        // offsets and transaction topics, so these lines lower it to 1 and the minimum in-sync
        // replicas to 1.
        server.setProperty("offsets.topic.replication.factor", "1");
        server.setProperty("transaction.state.log.replication.factor", "1");
        server.setProperty("transaction.state.log.min.isr", "1");
        // Kafka holds back a new consumer group's first rebalance by 3 seconds by default; 0 gives
        // partitions to the first consumer at once.
        server.setProperty("group.initial.rebalance.delay.ms", "0");
        File config = new File(dir, "server.properties");
        try (FileOutputStream out = new FileOutputStream(config)) {
            server.store(out, "single-node KRaft broker");
        }

        int rc = java("kafka.tools.StorageTool", "format", "-t", Uuid.randomUuid().toString(), "-c", config.getPath())
                .inheritIO().start().waitFor();
        if (rc != 0) {
            throw new IllegalStateException("kafka storage format failed: " + rc);
        }
        final Process kafka = java("kafka.Kafka", config.getPath()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            kafka.destroy();
            mongo.shutdown();
        }));
        while (kafka.isAlive()) {
            try (Socket s = new Socket(host, kafkaPort)) {
                break;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        if (!kafka.isAlive()) {
            throw new IllegalStateException("kafka exited: " + kafka.exitValue());
        }
        System.out.println("MongoDB up on " + host + ":" + mongoPort + ", Kafka up on " + host + ":" + kafkaPort);
        kafka.waitFor();
    }

    private static ProcessBuilder java(String mainClass, String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dorg.slf4j.simpleLogger.defaultLogLevel=warn",
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd);
    }
}
