/*
 * Holds the endpoint strings for the older OneNET NB-IoT interface, each built by appending a path
 * to one private base address.
 */
package com.telvalia.webmeter.tools.iot.onenet;

/**
 * OneNET 旧版 NB-IoT 接口地址
 */
public class OnenetApi {
    private static final String BASE_URL = "http://api.heclouds.com:80";
    public static final String DEVICE_URL = BASE_URL + "/devices";
    public static final String RESOURCE_URL = BASE_URL + "/nbiot";
    public static final String COMMAND_URL = RESOURCE_URL + "/execute";
    public static final String SUBSCRIPTIONS_URL = RESOURCE_URL + "/observe";
}
