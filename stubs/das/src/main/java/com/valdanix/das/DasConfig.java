/*
 * Stand-in for the maker's DAS settings: the TCP port devices connect to and this node's id.
 */
package com.valdanix.das;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DasConfig {
    @Value("${das.port}")
    private int port;
    @Value("${das.node.id}")
    private String dasNodeId;

    public int getPort() {
        return port;
    }

    public String getDasNodeId() {
        return dasNodeId;
    }
}
