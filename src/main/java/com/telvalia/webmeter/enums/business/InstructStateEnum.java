/*
 * Lists instruction states, each with a display label, a numeric code from -1 to 6 and a default
 * receive message, and converts between the constants and those labels or codes. Jackson writes a
 * state as its label through getValue and reads one back through the String toType. The Integer
 * overload does the same lookup by code. Both lookups scan every constant and return null when
 * nothing matches, which the is methods turn into a boolean.
 */
package com.telvalia.webmeter.enums.business;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.stream.Stream;

public enum InstructStateEnum {
    /**
     * 待发送 -1
     */
    READY("待发送", -1, "未知"),
    SUCCESSFUL("执行成功", 0, "成功"),
    FAILED("执行失败", 1, "失败"),
    ALREADY_SENT("已发送", 2, "等待表端执行"),
    TIME_OUT("响应超时", 3, "表端响应超时"),
    CANCELED("忽略冗余", 4, "自动取消"),
    DELAYED("已延迟", 5, "延迟发送"),
    NO_RESPONSE("无响应", 6,"未收到表端响应");
    private final String value;
    private final Integer code;
    private final String defaultReceiveMsg;

    InstructStateEnum(String value, Integer code, String defaultReceiveMsg) {
        this.value = value;
        this.code = code;
        this.defaultReceiveMsg = defaultReceiveMsg;
    }

    @JsonCreator
    public static InstructStateEnum toType(String value) {
        return Stream.of(InstructStateEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public static InstructStateEnum toType(Integer code) {
        // p.code.equals(code) compares boxed Integers by value, so a null code matches nothing and
        // yields null. For example, toType(3) gives TIME_OUT.
        return Stream.of(InstructStateEnum.values())
                .filter(p -> p.code.equals(code))
                .findAny()
                .orElse(null);
    }

    public static boolean is(String value) {
        return toType(value) != null;
    }

    public static boolean is(Integer code) {
        return toType(code) != null;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Unboxes the stored Integer. Every constant supplies a non-null literal, so this cannot
     * throw.
     */
    public int getCode() {
        return code;
    }

    public String getReceiveMsg() {
        return defaultReceiveMsg;
    }
}
