/*
 * Splits a '#'-joined string and parses its fourth field, using the third as the encryption flag;
 * the other method always returns null.
 */
package com.telvalia.webmeter.module.laidenb.parsedata;

public class SumilateMasterService {
    public static String decodeFrame(String Params) {
        if (Params.split("#")[2] == "1") {
        }
        return UDPDataParse.ParseData(Integer.parseInt(Params.split("#")[2]), Params.split("#")[3]);
    }

    public static String getCalcSessionKeyCmd(String Params) {
        return null;

    }
}
