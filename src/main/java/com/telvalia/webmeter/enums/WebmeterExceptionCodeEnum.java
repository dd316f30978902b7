/*
 * Lists the webmeter configuration errors. Each constant carries a code from ERR01 to ERR06, a
 * short name, and a hint that names the file or property to check. The values are exposed through
 * the ExceptionEnum getters.
 */
package com.telvalia.webmeter.enums;

/**
 * @Description: webmeter异常枚举类
 */
public enum WebmeterExceptionCodeEnum implements ExceptionEnum {

    /**
     * 获取物联网表模块配置文件失败
     */
    CONFIG_FAIL(
            "ERR01",
            "获取物联网表模块配置文件失败",
            "请检查模块下是否包含webmeter.properties配置文件"
    ),

    /**
     * 未找到此物联网表模块
     */
    MODULE_NOT_FIND_FAIL(
            "ERR02",
            "未找到此物联网表模块",
            "请检查物联网表模块名是否配置正确"
    ),
    /**
     * 未找到此营收版本
     */
    SALE_VERSION_NOT_FIND_FAIL(
            "ERR03",
            "未找到此营收版本",
            "请检查webmeter/webmeter.properties配置文件中营收版本是否配置正确"
    ),
    /**
     * 营收版本未配置
     */
    SALE_VERSION_NULL_FAIL(
            "ERR04",
            "营收版本未配置",
            "请配置webmeter/webmeter.properties配置文件中的营收版本参数"
    ),

    /**
     * 未找到此数据源类型
     */
    DATA_SOURCE_TYPE_NOT_FIND_FAIL(
            "ERR05",
            "未找到此数据源类型",
            "请检查webmeter/webmeter.properties配置文件中数据源类型是否配置正确"
    ),
    /**
     * 数据源类型未配置
     */
    DATA_SOURCE_TYPE_NULL_FAIL(
            "ERR06",
            "数据源类型未配置",
            "请配置webmeter/webmeter.properties配置文件中的数据源类型参数"
    );

    /**
     * Set once per constant when the enum is loaded and never changed afterwards.
     */
    private final String code;
    private final String name;
    private final String message;

    WebmeterExceptionCodeEnum(String code, String name, String message) {
        this.code = code;
        this.name = name;
        this.message = message;
    }

    /**
     * Returns the fixed code of the constant; for example, SALE_VERSION_NOT_FIND_FAIL gives
     * "ERR03".
     */
    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the hint text, not the name; for example, CONFIG_FAIL tells the user to check for
     * webmeter.properties.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
