/*
 * Encodes a byte array as standard Base64 text, with padding and without line breaks.
 */
package com.telvalia.webmeter.module.TianXinYGSystem;

import java.util.Base64;

/**
 * 字节转BASE64文本
 */
public class ConvertBytesToBase64 {

    public static String bytesToBase64String(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
