/*
 * Pins YinLing MD5 signing, string encoding, one alarm code name and two upload type names.
 */
package com.telvalia.webmeter.module.yinlingsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class YinLingSystemToolsTest {

    @Test
    void signsAndNamesAlarmsAndUploadTypes() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", YinLingSystemTools.encodeMd5("abc"));
        assertEquals("5rWL6K+V", YinLingSystemTools.encodeString("测试"));
        assertEquals("低电量报警", YinLingSystemTools.getAlarmType("4001"));
        assertEquals("报警上报", YinLingSystemTools.getUploadType("05"));
        // An unknown upload type is shown as the generic label with the code in parentheses.
        assertEquals("其他上报(10)", YinLingSystemTools.getUploadType("10"));
    }
}
