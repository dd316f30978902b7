/*
 * Names the keys of the common webmeter.properties file. Through PropertiesKeyValueEnum, each
 * constant's getValue returns the literal key text, for example "data_source_type".
 */
package com.telvalia.webmeter.enums;

/**
 * @Description: webmeter.properties通用配置KEY枚举
 */
public enum WebmeterPropertiesEnum implements PropertiesKeyValueEnum<String> {
    /**
     * 营收版本
     */
    SALE_NAME("sale_name"),
    /**
     * 数据源类型
     */
    DATA_SOURCE_TYPE("data_source_type"),
    /**
     * 表别名（表厂家）
     */
    METER_ALIAS("meter_alias");

    private final String value;

    WebmeterPropertiesEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
