/*
 * Resolves the configured receive or send message format for listeners, matching
 * case-insensitively, so "hex" or "Hex" gives HEX.
 */
package com.telvalia.webmeter.enums;

import java.util.stream.Stream;

/**
 * @Description: TCP/UDP收发消息类型枚举（config/server下的监听配置中的msgReceiveType、msgSendType）
 */
public enum MsgTypeEnum {
    /**
     * 十六进制文本
     */
    HEX("HEX"),
    /**
     * BASE64文本
     */
    BASE64("BASE64"),
    /**
     * BASE64内容的十六进制文本
     */
    HEX_BASE64("HEX_BASE64"),
    /**
     * 普通文本（默认）
     */
    STRING("STRING");

    private final String value;

    MsgTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 根据配置值获取消息类型，未匹配时按普通文本处理
     */
    public static MsgTypeEnum toType(String value) {
        // Unlike the other lookups this never returns null: an unknown, empty or null value falls
        // back to STRING.
        return Stream.of(MsgTypeEnum.values())
                .filter(p -> p.value.equalsIgnoreCase(value))
                .findAny()
                .orElse(STRING);
    }
}
