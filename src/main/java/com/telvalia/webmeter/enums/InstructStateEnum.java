/*
 * Lists the instruction states, each with a display value, a numeric code and a default receive
 * message, and finds a state by its value or its code.
 */
package com.telvalia.webmeter.enums;

import java.util.stream.Stream;

public enum InstructStateEnum {

    READY("待发送", -1, "未知"),
    SUCCESSFUL("执行成功", 0, "成功"),
    FAILED("执行失败", 1, "失败"),
    ALREADY_SENT("已发送", 2, "等待表端执行"),
    TIME_OUT("响应超时", 3, "表端响应超时"),
    CANCELED("忽略冗余", 4, "自动取消"),
    DELAYED("已延迟", 5, "延迟发送"),
    NO_RESPONSE("无响应", 6, "未收到表端响应");

    private final String value;
    private final Integer code;
    private final String defaultReceiveMsg;

    InstructStateEnum(String value, Integer code, String defaultReceiveMsg) {
        this.value = value;
        this.code = code;
        this.defaultReceiveMsg = defaultReceiveMsg;
    }

    /**
     * Scans every constant in turn. An unknown or null value returns null instead of throwing, and
     * the code overload below does the same for null because Integer.equals(null) is false; is
     * turns that null into false.
     */
    public static InstructStateEnum toType(String value) {
        return Stream.of(InstructStateEnum.values())
                .filter(p -> p.value.equals(value)).findAny().orElse(null);
    }

    public static InstructStateEnum toType(Integer code) {
        return Stream.of(InstructStateEnum.values())
                .filter(p -> p.code.equals(code)).findAny().orElse(null);
    }

    public static boolean is(String value) {
        return toType(value) != null;
    }

    public static boolean is(Integer code) {
        return toType(code) != null;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Unboxes the stored code; READY maps to -1, the only negative code.
     */
    public int getCode() {
        return this.code;
    }

    public String getReceiveMsg() {
        return this.defaultReceiveMsg;
    }

}
