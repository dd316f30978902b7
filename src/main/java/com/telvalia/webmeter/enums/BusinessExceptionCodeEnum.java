/*
 * Enumerates business error conditions, each carrying a fixed code string, a description and a
 * hint message, and exposes all three through the ExceptionEnum accessors.
 */
package com.telvalia.webmeter.enums;

public enum BusinessExceptionCodeEnum implements ExceptionEnum {

    USER_ID_NOT_FIND("Z_ERR01", "查询出的表档案主键值(f_userfiles_id/f_user_id/id)为空", "请检查档案数据是否有误"),
    USER_FILE_NOT_FIND("B_ERR01", "未找到符合条件的档案信息", "请检查查询档案的条件"),
    USER_FILE_FIND_MULTIPLE("B_ERR02", "找到了多条符合条件的档案信息", "请检查查询档案的条件"),

    INVALID_RECHARGE_SOURCE_TYPE("B_ERR03", "判断充值源时遇到无效的充值源信息", "请检查生成开户或充值指令时查询的相关数据"),

    BUSINESS_PARAMS_NOT_FIND("B_ERR04", "未满足调用业务所必需的一个或多个参数", "请检查调用相关业务所传入的参数"),
    NO_IMPL_METHOD_BY_INSTRUCT("B_ERR05", "未实现的指令类型", "请确认模板是否已经实现该指令的功能"),;


    private final String code;
    private final String name;
    private final String message;

    /**
     * Arguments are stored in declaration order: the first string is the code, the second is what
     * getName returns, and the third is what getMessage returns. For example, USER_FILE_NOT_FIND
     * yields the code B_ERR01.
     */
    BusinessExceptionCodeEnum(String code, String name, String message) {
        this.code = code;
        this.name = name;
        this.message = message;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
