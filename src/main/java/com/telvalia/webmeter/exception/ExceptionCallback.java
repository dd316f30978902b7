package com.telvalia.webmeter.exception;

/**
 * 抽象异常回调类
 *
 */
public abstract class ExceptionCallback {
}
