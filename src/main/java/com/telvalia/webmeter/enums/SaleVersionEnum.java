/*
 * Identifies the configured revenue-system version. toType matches exactly and case-sensitively,
 * so "vue_v3" gives null, and is() tells whether a value names a known version. CompatTools
 * compares against Vue_V3 to pick the archive key column.
 */
package com.telvalia.webmeter.enums;

import java.util.stream.Stream;

/**
 * @Description: 营收版本枚举（通用参数 webmeter/webmeter.properties 中配置）
 */
public enum SaleVersionEnum {
    /**
     * 营收V1版本
     */
    Vue_V1("Vue_V1"),
    /**
     * 营收V2版本
     */
    Vue_V2("Vue_V2"),
    /**
     * 营收V3版本（优化云版本）
     */
    Vue_V3("Vue_V3");

    private final String value;

    SaleVersionEnum(String value) {
        this.value = value;
    }

    /**
     * 根据配置值获取营收版本，未匹配返回null
     */
    public static SaleVersionEnum toType(String value) {
        return Stream.of(SaleVersionEnum.values())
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
