/*
 * Starts the Spring application context, then takes the Server bean from it and starts it, so the
 * server runs only once the context is ready.
 */
package com.valdanix.modbus.rtu;

import com.valdanix.common.VortexApplication;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;

@VortexApplication
public class ModbusRtuDasApplication {

	public static void main(String[] args) {
		ApplicationContext ctx = SpringApplication.run(ModbusRtuDasApplication.class, args);
		Server server = ctx.getBean(Server.class);
		server.start();
	}

}
