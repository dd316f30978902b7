/*
 * Keeps one static map that the whole process shares and that can be read, replaced or tested for
 * emptiness.
 */
package com.telvalia.webmeter.module.kashi;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 静态共享的数据缓存
 */
public class KaShiInfo {

    private static ConcurrentHashMap data = new ConcurrentHashMap<>();


    public static ConcurrentHashMap getData() {
        return data;
    }

    public static void setData(ConcurrentHashMap dataValue) {
        // Only the static reference is swapped, so anyone still holding the old map keeps it.
        data = dataValue;
    }

    // 缓存为空或未初始化时返回true
    static boolean checkData() {
        return data == null || data.size() == 0;
    }

}
