/*
 * Starts the Spring Boot service, using this VortexApplication-annotated class as its primary
 * source.
 */
package com.valdanix.modbus.rtu.data;

import com.valdanix.common.VortexApplication;

import org.springframework.boot.SpringApplication;

@VortexApplication
public class ModbusRtuDataApplication {
    public static void main(String[] args) {
        SpringApplication.run(ModbusRtuDataApplication.class, args);
    }
}
