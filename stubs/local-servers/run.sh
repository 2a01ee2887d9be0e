#!/usr/bin/env bash
# Starts the local stand-ins for the platform's MongoDB and Kafka (settings in
# src/main/resources/local-servers.properties) and runs until stopped with Ctrl-C.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Dorg.slf4j.simpleLogger.defaultLogLevel=warn -cp "target/classes:$(cat target/classpath.txt)" \
    com.valdanix.stubs.LocalServers "$@"
