/*
 * Stand-in for the maker's OPC server SDK: it only logs what it is sent.
 */
package com.valdanix.opc.data;

import com.valdanix.opc.data.dto.SimpleDataDto;
import com.valdanix.opc.data.service.IOpcService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpcSdk implements IOpcService {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpcSdk.class);

    public static IOpcService getService(String zkConnectString) {
        return new OpcSdk();
    }

    @Override
    public void send2Opc(List<SimpleDataDto> datas, String deviceType) {
        LOGGER.info("OPC stand-in got {} {}", deviceType, datas);
    }
}
