/*
 * Stand-in for the maker's OPC data service, as its callers use it.
 */
package com.valdanix.opc.data.service;

import com.valdanix.opc.data.dto.SimpleDataDto;

import java.util.List;

public interface IOpcService {

    void send2Opc(List<SimpleDataDto> datas, String deviceType);
}
