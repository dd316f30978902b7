/*
 * Resolves an alarm level code from a strategy to one of three labelled levels. The codes are
 * strings matched exactly, so "1" gives LEVEL_1 and "01", " 1" or null give null.
 */
package com.telvalia.webmeter.enums;

import java.util.stream.Stream;

/**
 * @Description: 设备告警策略级别枚举（告警策略的f_alarm_level）
 */
public enum DeviceAlarmStrategyLevelEnum {
    LEVEL_1("1", "一级告警"),
    LEVEL_2("2", "二级告警"),
    LEVEL_3("3", "三级告警");

    private final String value;
    private final String label;

    DeviceAlarmStrategyLevelEnum(String value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * 根据级别代码获取告警级别，未匹配返回null
     */
    public static DeviceAlarmStrategyLevelEnum toType(String value) {
        return Stream.of(DeviceAlarmStrategyLevelEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public String getLabel() {
        return label;
    }
}
