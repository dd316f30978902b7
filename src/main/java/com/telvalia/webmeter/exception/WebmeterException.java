/*
 * Unchecked exception whose message is built from an exception code object and an optional detail.
 */
package com.telvalia.webmeter.exception;

import com.telvalia.webmeter.enums.ExceptionEnum;

/**
 * webmeter运行时异常，由异常CODE对象构造，可附带详细信息
 */
public class WebmeterException extends RuntimeException {

    public WebmeterException(ExceptionEnum exceptionEnum) {
        this(exceptionEnum, null);
    }

    public WebmeterException(ExceptionEnum exceptionEnum, String detail) {
        // The message has the shape [code]name，message, and （detail） is appended only when detail
        // is non-null; an empty detail still adds empty brackets.
        super("[" + exceptionEnum.getCode() + "]" + exceptionEnum.getName() + "，" + exceptionEnum.getMessage()
                + (detail == null ? "" : "（" + detail + "）"));
    }
}
