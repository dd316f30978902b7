/*
 * Signs strings as the Base64 of their MD5 digest and left-pads meter numbers with zeros to twelve
 * chars.
 */
package com.telvalia.webmeter.module.TianXinYGSystem;

import java.security.MessageDigest;

public class TianXinYGSystemTool {

    public static String makeSign(String str) {
        String resultString = null;
        try {
            resultString = str;
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset; if anything throws, the input comes
            // back unchanged.
            resultString = ConvertBytesToBase64.bytesToBase64String(md.digest(resultString.getBytes()));
        } catch (Exception e) {
        }
        return resultString;
    }

    public static String formatMeterNumber(String meterNumber) {
        int len = 12 - meterNumber.length();
        if (len >= 1) {
            // E.g. "12345": len 7, "%07d" gives "0000000", result "000000012345".
            return String.format("%0" + len + "d", 0) + meterNumber;
        }
        return meterNumber;
    }

}
