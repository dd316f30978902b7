package com.telvalia.webmeter.enums;

/**
 * @Description: KEY枚举接口（关联webmeter.properties）
 */
public interface PropertiesKeyValueEnum<T> {

    /**
     * 获取KEY
     * @return KEY
     */
    T getValue();
}
