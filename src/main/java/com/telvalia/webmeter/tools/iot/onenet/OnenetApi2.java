/*
 * Holds endpoint strings for the newer OneNET NB-IoT interface over HTTPS; unlike the older set,
 * it has no subscription path.
 */
package com.telvalia.webmeter.tools.iot.onenet;

/**
 * OneNET 新版 NB-IoT 接口地址
 */
public class OnenetApi2 {
    private static final String BASE_URL = "https://iot-api.heclouds.com";
    public static final String DEVICE_URL = BASE_URL + "/device";
    public static final String RESOURCE_URL = BASE_URL + "/nb-iot";
    public static final String COMMAND_URL = RESOURCE_URL + "/execute";
}
