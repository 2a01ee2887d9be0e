/*
 * Stand-in for the maker's device identity constants: the cloud's own device type and number.
 */
package com.valdanix.das.pojo;

public class DeviceGuid {

    public static String getCloudType() {
        return "CLOUD";
    }

    public static String getCloudNum() {
        return "VORTEX__PLAT";
    }
}
