/*
 * Stand-in for the maker's das connection message: a device connected (true) or disconnected
 * (false) on a DAS node.
 */
package com.valdanix.das.msg;

public class DeviceConnectionMsg extends DeviceMsg {
    private boolean connected;
    private String dasNodeId;
    private String terminalIp;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getDasNodeId() {
        return dasNodeId;
    }

    public void setDasNodeId(String dasNodeId) {
        this.dasNodeId = dasNodeId;
    }

    public String getTerminalIp() {
        return terminalIp;
    }

    public void setTerminalIp(String terminalIp) {
        this.terminalIp = terminalIp;
    }
}
