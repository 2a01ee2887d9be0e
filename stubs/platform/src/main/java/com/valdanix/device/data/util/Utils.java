/*
 * Stand-in for the maker's device data helpers: paging parameters must be a page index from 0 and a
 * positive page size.
 */
package com.valdanix.device.data.util;

public class Utils {

    public static void checkPageParam(Integer start, Integer limit) {
        if (start < 0 || limit <= 0) {
            throw new IllegalArgumentException("start must be >= 0 and limit > 0");
        }
    }
}
