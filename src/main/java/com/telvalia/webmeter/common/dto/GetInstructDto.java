/*
 * Holds one meter instruction record read from a JSON object: user, meter, device, instruction
 * type, content, time and state. Because the constructor is private, objects come from the nested
 * Builder. The Builder parses the JSON into the fields and then derives userId from them, so a
 * freshly built object has a non-null userId, or construction fails with a WebmeterException.
 */
package com.telvalia.webmeter.common.dto;

import com.telvalia.util.JsonHelper;
import com.telvalia.webmeter.enums.BusinessExceptionCodeEnum;
import com.telvalia.webmeter.enums.business.IOTDockingModeEnum;
import com.telvalia.webmeter.enums.business.InstructStateEnum;
import com.telvalia.webmeter.enums.business.InstructTypeEnum;
import com.telvalia.webmeter.enums.business.MeterTableStateEnum;
import com.telvalia.webmeter.exception.WebmeterException;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.Optional;

import lombok.Data;
import org.json.JSONObject;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @className: GetInstructDto
 * @description: 指令内容
 */
@Data
public class GetInstructDto {

    /**
     * id
     */
    private String id;

    /**
     * 用户id
     */
    private String userId;

    /**
     * 用户编号
     */
    private String f_user_id;

    /**
     * 表档案id
     */
    private String f_userfiles_id;

    /**
     * 用户信息id
     */
    private String f_userinfo_id;

    /**
     * 别名
     */
    private String f_alias;

    /**
     * 操作人
     */
    private String f_inputtor;

    /**
     * 表状态
     */
    private MeterTableStateEnum f_table_state;

    /**
     * 设备id
     */
    private String f_device_id;

    /**
     * IMEI号
     */
    private String f_imei;

    /**
     * 物联网对接方式
     */
    private IOTDockingModeEnum f_iot_type;

    /**
     * 表厂商
     */
    private String f_manufacturers;

    /**
     * 表号
     */
    private String f_meternumber;

    /**
     * 指令类型
     */
    private InstructTypeEnum f_instruct_type;

    /**
     * 指令名称
     */
    private String f_instruct_title;

    /**
     * 指令内容
     */
    private String f_instruct_content;

    /**
     * 指令时间
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date f_instruct_date;

    /**
     * 指令状态
     */
    private InstructStateEnum f_instruct_state;

    /**
     * 无参构造方法
     */
    private GetInstructDto() {
    }

    /**
     * 构造器
     */
    public static class Builder {

        /**
         * Filled once in the constructor; build() returns this same instance each time, so
         * repeated build() calls share one object.
         */
        private final GetInstructDto dto;

        /**
         * For input {"f_user_id":"U1"}, userId becomes U1. Only null is skipped, so an
         * empty-string f_userfiles_id still wins over f_user_id.
         */
        public Builder(JSONObject getInstructData) {
            // Any value parsed into userId here is overwritten by the step below.
            this.dto = JsonHelper.toParse(getInstructData, GetInstructDto.class);
            // userId优先取表档案id，没有则取用户编号，都没有则抛出异常
            this.dto.userId = Optional.ofNullable(this.dto.getF_userfiles_id())
                    .orElseGet(() -> Optional.ofNullable(this.dto.getF_user_id())
                            .orElseThrow(() -> new WebmeterException(BusinessExceptionCodeEnum.USER_ID_NOT_FIND)));
        }

        public GetInstructDto build() {
            return this.dto;
        }
    }
}
