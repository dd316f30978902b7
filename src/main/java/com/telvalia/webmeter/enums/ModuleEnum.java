/*
 * Lists the known modules, each with the directory name that holds its webmeter.properties. toType
 * resolves a name exactly and returns null when the name is not listed.
 */
package com.telvalia.webmeter.enums;

import java.util.stream.Stream;

/**
 * @Description: 物联网表模块枚举
 */
public enum ModuleEnum {
    /**
     * 通用模块，参数文件为 webmeter/webmeter.properties
     */
    PUBLIC_MODULE("webmeter");

    private final String value;

    ModuleEnum(String value) {
        this.value = value;
    }

    /**
     * 根据模块名称获取模块枚举，未匹配返回null
     */
    public static ModuleEnum toType(String value) {
        return Stream.of(ModuleEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public String getValue() {
        return value;
    }
}
