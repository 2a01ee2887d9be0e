/*
 * Stand-in for the maker's message publishing service, as its callers use it.
 */
package com.valdanix.mps.service;

import com.valdanix.mps.MyMsg;

public interface IMsgPubService {

    void putToQueue(MyMsg msg);
}
