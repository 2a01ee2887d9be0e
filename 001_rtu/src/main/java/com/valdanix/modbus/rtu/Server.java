/*
 * Runs the TCP server from the shared simple-server base, and each call supplies a new Decoder as
 * its frame decoder.
 */
package com.valdanix.modbus.rtu;

import com.valdanix.das.simple.tcp.AbsSimpleTcpServer;
import com.valdanix.modbus.rtu.prototol.Decoder;

import io.netty.handler.codec.ByteToMessageDecoder;

import org.springframework.stereotype.Component;

@Component
public class Server  extends AbsSimpleTcpServer{

	@Override
	protected ByteToMessageDecoder getFrameDecoder() {
		return new Decoder();
	}
}
