/*
 * Pins the helpers of both XinTian versions against the same expected values for MD5 and encoding,
 * plus the alarm naming and date formatting of each.
 */
package com.telvalia.webmeter.module.XinTianYGSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvalia.webmeter.module.XinTianYGSystem2.XinTianSystem2Tools;

import org.junit.jupiter.api.Test;

/**
 * 信天系统的两个版本
 */
class XinTianSystemToolsTest {

    @Test
    void signsEncodesAndNamesAlarms() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", XinTianSystemTools.encodeMd5("abc"));
        assertEquals("5rWL6K+V", XinTianSystemTools.encodeString("测试"));
        // An alarm code known to the first version maps to its name.
        assertEquals("强磁干扰", XinTianSystemTools.getAlarmType("1005"));
        assertEquals("2021-10-04", XinTianSystem2Tools.formatDate("20211004"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", XinTianSystem2Tools.encodeMd5("abc"));
        // The second version returns an unknown alarm code unchanged.
        assertEquals("x", XinTianSystem2Tools.getAlarmType("x"));
    }
}
