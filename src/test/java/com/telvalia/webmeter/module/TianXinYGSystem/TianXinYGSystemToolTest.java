/*
 * Pins makeSign, which gives the MD5 of its input in Base64, and formatMeterNumber, which
 * left-pads with zeros to 12 digits.
 */
package com.telvalia.webmeter.module.TianXinYGSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TianXinYGSystemToolTest {

    @Test
    void signsWithBase64Md5AndPadsMeterNumbers() {
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", TianXinYGSystemTool.makeSign("abc"));
        assertEquals("000000012345", TianXinYGSystemTool.formatMeterNumber("12345"));
        // A 13-digit number is returned as it is, not cut to 12.
        assertEquals("1234567890123", TianXinYGSystemTool.formatMeterNumber("1234567890123"));
    }
}
