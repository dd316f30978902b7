/*
 * Lists the AEP device protocols, each with a string value equal to its constant name, and maps
 * strings back to constants.
 */
package com.telvalia.webmeter.tools.iot.aep;

import java.util.stream.Stream;

public enum AEPProtocolTypeEnum {

    /**
     * 消息队列遥测传输
     */
    MQTT("MQTT"),

    /**
     * 终端远程管理
     */
    TR069("TR069"),

    /**
     * 传输控制协议
     */
    TCP("TCP"),

    /**
     * 轻量级终端管理
     */
    LWM2M("LWM2M"),

    /**
     * JT/T 808协议
     */
    JT_T808("JT_T808");

    private final String value;

    AEPProtocolTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Matches value exactly and case-sensitively. Unknown or null input returns null instead of
     * throwing, and is() relies on that null to report whether a match exists.
     */
    public static AEPProtocolTypeEnum toType(String value) {
        return Stream.of(AEPProtocolTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public static boolean is(String value) {
        return toType(value) != null;
    }

    public String getValue() {
        return value;
    }
}
