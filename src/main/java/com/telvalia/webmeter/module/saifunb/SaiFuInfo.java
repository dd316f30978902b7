/*
 * Holds two stair-price JSONObjects in static fields, so every caller in the JVM reads and
 * replaces the same pair of values.
 */
package com.telvalia.webmeter.module.saifunb;

import org.json.JSONObject;

public class SaiFuInfo {
    /**
     * 阶梯价格信息
     */
    private static JSONObject stairPriceInfo;
    /**
     * 生效阶梯价格信息
     */
    private static JSONObject stairPriceDetailsInfo;

    public static JSONObject getStairPriceInfo() {
        return stairPriceInfo;
    }

    public static void setStairPriceInfo(JSONObject dataValue) {
        stairPriceInfo = dataValue;
    }

    public static JSONObject getStairPriceDetailsInfo() {
        return stairPriceDetailsInfo;
    }

    public static void setStairPriceDetailsInfo(JSONObject dataValue) {
        stairPriceDetailsInfo = dataValue;
    }

    /**
     * 检查数据是否可用
     *
     * @return 可用：true，不可用：false
     */
    public static boolean checkData() {
        // True only once both setters have received non-null values; passing null to either setter
        // makes it false again.
        return stairPriceDetailsInfo != null && stairPriceInfo != null;
    }
}
