package com.telvalia.webmeter.enums;

/**
 * @Description: 异常CODE对象
 */
public interface ExceptionEnum {

    /**
     * 获取异常CODE
     * @return 异常CODE
     */
    String getCode();

    /**
     * 获取异常NAME
     * @return 异常NAME
     */
    String getName();

    /**
     * 获取异常MESSAGE
     * @return 异常MESSAGE
     */
    String getMessage();

}
