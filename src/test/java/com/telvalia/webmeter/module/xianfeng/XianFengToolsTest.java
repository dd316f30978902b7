/*
 * Pins the tokens of three XianFeng module variants for one transaction id, plus service and alarm
 * parsing in the YG variant. The module name held by WebMeterInfo is removed after each test so
 * that none carries over into the next test.
 */
package com.telvalia.webmeter.module.xianfeng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telvalia.webmeter.tools.WebMeterInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * 先锋系统的三个版本：令牌由各自模块参数中的 key、merchantId 与事务 id 计算
 */
class XianFengToolsTest {

    @AfterEach
    void clearModule() {
        WebMeterInfo.removeModuleName();
    }

    @Test
    void tokensComeFromEachModulesMerchantSettings() {
        // The same id gives a different 64-character token in each variant.
        assertEquals("ebb6de3db379a1e72dcdb20727ef6102bcbf970914042bc7c8e5cc438233d8c8", XianFengSystemTools.getToken("T1"));
        assertEquals("bfc571635ae52626acf346388a55c7e6723017bd56427114f83cb668e89ec447", XianFengNewSystemTools.getToken("T1"));
        assertEquals("7deb66af8b3427bde267cb7bfd983ba5fed9a754011a73ff9a8a98544e5323ac", XianFengYGSystemTools.getToken("T1"));
        // Transaction ids are 22 characters long.
        assertEquals(22, XianFengSystemTools.getTransId().length());
    }

    @Test
    void parsesServicesAndAlarms() {
        JSONArray services = new JSONArray()
                .put(new JSONObject().put("serviceId", "Meter").put("serviceData", new JSONObject().put("v", 1)));
        // parseArray keys each entry's serviceData by its serviceId.
        assertEquals(1, XianFengYGSystemTools.parseArray(services).getJSONObject("Meter").getInt("v"));
        // A code ending in H gives a map whose first key is the alarm name; without the trailing H
        // the result is null.
        assertEquals("电池⽋压", XianFengYGSystemTools.getAlarmData("0007H").keySet().iterator().next());
        assertNull(XianFengYGSystemTools.getAlarmData("0007"));
    }
}
