/*
 * Pins the JinKa helpers: MD5 signing, string encoding, turning an eight-digit date into dashed
 * form, alarm code names and serial number length.
 */
package com.telvalia.webmeter.module.JinKaIndustrySystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JinKaSystemToolsTest {

    @Test
    void signsEncodesAndNamesAlarms() {
        // The expected value is the well-known MD5 digest of "abc", written as uppercase hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", JinKaSystemTools.encodeMd5("abc"));
        assertEquals("5rWL6K+V", JinKaSystemTools.encodeString("测试"));
        assertEquals("2021-10-04", JinKaSystemTools.formatDate("20211004"));
        assertEquals("燃气泄露", JinKaSystemTools.getAlarmType("1002"));
        // An unknown alarm code comes back unchanged, not null.
        assertEquals("9999", JinKaSystemTools.getAlarmType("9999"));
        assertEquals(32, JinKaSystemTools.genSerialNo().length());
    }
}
