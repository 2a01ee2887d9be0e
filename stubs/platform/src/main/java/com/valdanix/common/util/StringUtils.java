/*
 * Stand-in for the maker's string helpers.
 */
package com.valdanix.common.util;

public class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
