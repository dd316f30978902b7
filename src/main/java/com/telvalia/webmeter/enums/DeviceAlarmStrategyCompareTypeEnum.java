/*
 * Turns the comparison operator stored with an alarm strategy into a constant that carries a
 * display label.
 */
package com.telvalia.webmeter.enums;

import java.util.stream.Stream;

/**
 * @Description: 设备告警策略比较类型枚举（告警策略的f_compare_type）
 */
public enum DeviceAlarmStrategyCompareTypeEnum {
    EQUAL("=", "等于"),
    NOT_EQUAL("!=", "不等于"),
    GREATER(">", "大于"),
    GREATER_OR_EQUAL(">=", "大于等于"),
    LESS("<", "小于"),
    LESS_OR_EQUAL("<=", "小于等于"),
    /**
     * 介于最小值与最大值之间（不含两端）
     */
    OR_WITH("orWith", "介于");

    private final String value;
    private final String label;

    DeviceAlarmStrategyCompareTypeEnum(String value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * 根据比较符获取比较类型，未匹配返回null
     */
    public static DeviceAlarmStrategyCompareTypeEnum toType(String value) {
        // The match is exact text, so ">=" gives GREATER_OR_EQUAL, while "=>", " >=" or null give
        // null, which callers must handle.
        return Stream.of(DeviceAlarmStrategyCompareTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public String getLabel() {
        return label;
    }
}
