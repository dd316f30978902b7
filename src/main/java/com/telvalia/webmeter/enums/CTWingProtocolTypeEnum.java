package com.telvalia.webmeter.enums;

import java.util.stream.Stream;

/**
 * @description: 天翼物联旧协议。所有服务端应答/返回均基于云管平台提供设备会话令牌实现
 * @description: 天翼物联云管平台(OC)首次均为设备上报，只能被动，无法做到实时下发指令。（根据物联网流量大小业务场景提供灵活设计接口，需和第三方对接）
 * @description MQTT协议：连接设备->上报数据->服务端应答  (天翼平台)
 * @description TR-069协议：无设计
 * @description LWM2M协议：无设计
 * @description TCP协议-C版本：电表和其它类型仪表抄表等 天翼物联云管平台需要提供设备会话令牌token字段，需从token层解析出deviceId (TCP Server服务)
 * @description JT-T808协议：无设计
 * <p>
 * Webmeter构建前端TCP与JS通讯形成标准自定义协议下发给设备
 */

public enum CTWingProtocolTypeEnum {
    /**
     * MQTT
     */
    MQTT("MQTT"),
    /**
     * TR-069
     */
    TR069("TR069"),
    /**
     * TCP
     */
    TCP("TCP"),
    /**
     * LWM2M
     */
    LWM2M("LWM2M"),
    /**
     * 道路运输协议,终端与服务器端的互传协议
     */
    JT_T808("JT_T808");

    /**
     * The value string equals the constant name for every entry, including JT_T808 with its
     * underscore.
     */
    private final String value;

    CTWingProtocolTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Linear lookup by the exact, case-sensitive stored value. A null or unknown value gives null
     * instead of throwing, so callers must check the result or use is().
     */
    public static CTWingProtocolTypeEnum toType(String value) {
        return Stream.of(CTWingProtocolTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    /**
     * 根据类型判空
     */
    public static boolean is(String value) {
        // True only when the value exactly matches one of the five protocol names, so "tcp" in
        // lower case is false.
        return toType(value) != null;
    }

    public String getValue() {
        return value;
    }
}
