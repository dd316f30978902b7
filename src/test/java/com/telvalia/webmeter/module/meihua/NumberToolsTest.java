/*
 * Checks that converting to int truncates toward zero for both double and BigDecimal input, so 2.9
 * becomes 2 and -2.9 becomes -2.
 */
package com.telvalia.webmeter.module.meihua;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class NumberToolsTest {

    @Test
    void dropsTheFraction() {
        assertEquals(2, NumberTools.doubleConvertInt(2.9));
        assertEquals(-2, NumberTools.doubleConvertInt(new BigDecimal("-2.9")));
    }
}
