/*
 * 替身（stand-in）：宿主平台 com.af.plugins 的转换工具，只含模块调用的成员。
 */
package com.af.plugins;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class ConvertTools {

    /**
     * 字节转大写十六进制文本
     */
    public static String byteToHexStr(byte[] bytes) {
        return Hex.encodeHexString(bytes, false);
    }

    public static String bytesToStr(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 十六进制文本转字节
     */
    public static byte[] hexStrToByte(String hex) {
        try {
            return Hex.decodeHex(hex);
        } catch (DecoderException e) {
            throw new IllegalArgumentException("不是十六进制文本：" + hex, e);
        }
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] base64Decode(byte[] base64) {
        return Base64.getDecoder().decode(base64);
    }
}
