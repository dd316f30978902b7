/*
 * Fixed set of two HTTP request methods; getValue returns the upper-case method name.
 */
package com.telvalia.webmeter.enums;

/**
 * @Description: 业务流程通过接口取数时的请求方式（sqlData.restType）
 */
public enum RestCodeEnum {
    /**
     * GET请求
     */
    GET("GET"),
    /**
     * POST请求
     */
    POST("POST");

    private final String value;

    RestCodeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
