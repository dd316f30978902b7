/*
 * Converts numbers to int through three overloads. A double loses its fraction toward zero, so 2.9
 * gives 2 and -2.9 gives -2.
 */
package com.telvalia.webmeter.module.meihua;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class NumberTools {

    private static Logger LOGGER = Logger.getLogger(NumberTools.class);

    /**
    将double数转换为int
     */
    public static int doubleConvertInt(double number){
        return (int) number;
    }
    public static int doubleConvertInt(BigDecimal number){
        return number.intValue();
    }
    public static int doubleConvertInt(int number){
        return number;
    }
}
