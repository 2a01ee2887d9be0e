/*
 * Stand-in for the maker's message publishing server: it only logs what it is sent.
 */
package com.valdanix.mps;

import com.valdanix.mps.service.IMsgPubService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPS implements IMsgPubService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MPS.class);

    public static IMsgPubService getService(String zkConnectString) {
        return new MPS();
    }

    @Override
    public void putToQueue(MyMsg msg) {
        LOGGER.info("MPS stand-in got {}", msg);
    }
}
