/*
 * Maps the data-source type value from the common properties to one of three dialect constants.
 * toType matches exactly and case-sensitively over all constants and returns null when nothing
 * matches; is() reports whether a value matched.
 */
package com.telvalia.webmeter.enums;

import java.util.stream.Stream;

/**
 * @Description: 数据源类型枚举（通用参数 webmeter/webmeter.properties 中配置）
 */
public enum DataSourceTypeEnum {
    /**
     * MySQL系（MySQL、MariaDB），默认方言
     */
    MYSQL("mysql"),
    /**
     * SQL Server
     */
    SQLSERVER("sqlserver"),
    /**
     * Oracle
     */
    ORACLE("oracle");

    private final String value;

    DataSourceTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 根据配置值获取数据源类型，未匹配返回null
     */
    public static DataSourceTypeEnum toType(String value) {
        // equals is called on the constant's value, so a null argument matches nothing and yields
        // null instead of throwing.
        return Stream.of(DataSourceTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    /**
     * 根据类型判空
     */
    public static boolean is(String value) {
        return toType(value) != null;
    }

    public String getValue() {
        return value;
    }
}
