/*
 * Describes one Modbus register read for a device, stored in modbus_param. CmdSendService lists
 * the distinct deviceId values in this collection and sends the first record found for a device as
 * that device's read command.
 */
package com.valdanix.modbus.rtu.data.model;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "modbus_param")
public class ModbusParam {

    @Id
    private String id;

    /**
     * Indexed because every polling pass queries this collection by deviceId.
     */
    @Indexed
    private String deviceId;

    /**
     * Copied into the command parameters as slaveAddress.
     */
    private Integer slaveAddress;

    private String terantId;

    /**
     * Sent as startAddress; together with registerNum it sets the register range that is read.
     */
    private Integer startRegister;

    private Integer registerNum;

    /**
     * For DTUMB devices this becomes the command's own message code; for other types it is carried
     * only as subMsgCode.
     */
    private String msgCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getSlaveAddress() {
        return slaveAddress;
    }

    public void setSlaveAddress(Integer slaveAddress) {
        this.slaveAddress = slaveAddress;
    }

    public String getTerantId() {
        return terantId;
    }

    public void setTerantId(String terantId) {
        this.terantId = terantId;
    }

    public Integer getStartRegister() {
        return startRegister;
    }

    public void setStartRegister(Integer startRegister) {
        this.startRegister = startRegister;
    }

    public Integer getRegisterNum() {
        return registerNum;
    }

    public void setRegisterNum(Integer registerNum) {
        this.registerNum = registerNum;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(String msgCode) {
        this.msgCode = msgCode;
    }
}
