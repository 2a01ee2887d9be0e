/*
 * Stand-in for the maker's packet base: an id, a parameter map and a message body that subclasses
 * pack from and unpack into the map.
 */
package com.valdanix.das.common.packet;

import com.valdanix.das.common.ByteUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPacket {
    private String packetId;
    private Map<String, Object> paramMap = new HashMap<String, Object>();
    private byte[] messageBody;

    public AbstractPacket(String packetId) {
        this.packetId = packetId;
    }

    public byte[] pack() {
        return ByteUtil.EMPTY_BYTE;
    }

    public void unpack(byte[] bytes) {
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public void put(String key, Object value) {
        paramMap.put(key, value);
    }

    public Object get(String key) {
        return paramMap.get(key);
    }

    public byte[] getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(byte[] messageBody) {
        this.messageBody = messageBody;
    }
}
