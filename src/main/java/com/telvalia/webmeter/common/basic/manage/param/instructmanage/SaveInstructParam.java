/*
 * Parameters for saving one instruction: user, type, title, state, receive state, content, related
 * ids, alias, inputtor and time. Only the nested Builder creates and fills it, since the
 * constructor is private and there are no setters. User id and type are fixed in the Builder
 * constructor, and optional fields are set through fluent methods. build() fills each missing
 * value with a default before returning the object.
 */
package com.telvalia.webmeter.common.basic.manage.param.instructmanage;

import com.af.plugins.DateTools;
import com.telvalia.webmeter.common.basic.manage.param.AbstractParam;
import com.telvalia.webmeter.enums.WebmeterPropertiesEnum;
import com.telvalia.webmeter.enums.business.InstructInputtorEnum;
import com.telvalia.webmeter.enums.business.InstructStateEnum;
import com.telvalia.webmeter.enums.business.InstructTypeEnum;
import com.telvalia.webmeter.tools.WebMeterInfo;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.Optional;

import org.json.JSONObject;
import org.springframework.format.annotation.DateTimeFormat;

public class SaveInstructParam extends AbstractParam {

    private String userId;

    /**
     * 指令类型
     */
    private InstructTypeEnum f_instruct_type;

    /**
     * 指令标题
     */
    private String f_instruct_title;

    /**
     * 指令状态
     */
    private InstructStateEnum f_instruct_state;

    /**
     * 接收状态
     */
    private String f_receive_state;

    /**
     * 指令内容
     */
    private JSONObject f_instruct_content;

    /**
     * 数据id
     */
    private String f_data_id;

    /**
     * 抄表记录id
     */
    private String f_meteread_id;

    /**
     * 表别名
     */
    private String f_alias;

    /**
     * 指令输入人
     */
    private InstructInputtorEnum f_inputtor;

    /**
     * 标志信息
     */
    private String f_info;

    /**
     * 指令时间
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date f_instruct_date;

    private SaveInstructParam() {

    }

    public String getUserId() {
        return userId;
    }

    public InstructTypeEnum getF_instruct_type() {
        return f_instruct_type;
    }

    public String getF_instruct_title() {
        return f_instruct_title;
    }

    public InstructStateEnum getF_instruct_state() {
        return f_instruct_state;
    }

    public String getF_receive_state() {
        return f_receive_state;
    }

    public JSONObject getF_instruct_content() {
        return f_instruct_content;
    }

    public String getF_data_id() {
        return f_data_id;
    }

    public String getF_meteread_id() {
        return f_meteread_id;
    }

    public String getF_alias() {
        return f_alias;
    }

    public InstructInputtorEnum getF_inputtor() {
        return f_inputtor;
    }

    public String getF_info() {
        return f_info;
    }

    public Date getF_instruct_date() {
        return f_instruct_date;
    }

    /**
     * The Builder keeps one instance, and build fills defaults into that instance and returns it,
     * so calling build again or using builder methods afterwards changes the object already handed
     * out.
     */
    public static class Builder {

        private final SaveInstructParam param;

        /**
         * typeEnum must not be null unless a title is given, because build derives the default
         * title from it.
         */
        public Builder(String userId, InstructTypeEnum typeEnum) {
            param = new SaveInstructParam();
            param.userId = userId;
            param.f_instruct_type = typeEnum;
        }

        public SaveInstructParam build() {

            // A missing alias comes from the METER_ALIAS entry read through WebMeterInfo.
            param.f_alias = Optional.ofNullable(param.f_alias)
                    .orElseGet(() -> WebMeterInfo.getString(WebmeterPropertiesEnum.METER_ALIAS));

            // The default title is the type's getValue text.
            param.f_instruct_title = Optional.ofNullable(param.f_instruct_title)
                    .orElseGet(() -> param.f_instruct_type.getValue());

            // An unset state defaults to READY, and this must run before the receive-state step
            // below, which reads the state.
            param.f_instruct_state = Optional.ofNullable(param.f_instruct_state)
                    .orElse(InstructStateEnum.READY);

            // Content defaults to an empty JSONObject, so it is never null after build.
            param.f_instruct_content = Optional.ofNullable(param.f_instruct_content)
                    .orElseGet(JSONObject::new);

            param.f_inputtor = Optional.ofNullable(param.f_inputtor)
                    .orElse(InstructInputtorEnum.SYSTEM_DEFAULT);

            // No builder method sets the date, so it is always the current time from
            // DateTools.getNow at build.
            param.f_instruct_date = Optional.ofNullable(param.f_instruct_date)
                    .orElseGet(DateTools::getNow);

            // No builder method sets the receive state either, so it always equals the final
            // state's getReceiveMsg; with no state call it comes from READY.
            param.f_receive_state = Optional.ofNullable(param.f_receive_state)
                    .orElseGet(() -> param.f_instruct_state.getReceiveMsg());

            return param;
        }

        public Builder title(String title) {
            param.f_instruct_title = title;
            return this;
        }

        public Builder state(InstructStateEnum stateEnum) {
            param.f_instruct_state = stateEnum;
            return this;
        }

        public Builder contentData(JSONObject contentData) {
            param.f_instruct_content = contentData;
            return this;
        }

        /**
         * dataId, metereadId and info have no default and stay null unless set.
         */
        public Builder dataId(String dataId) {
            param.f_data_id = dataId;
            return this;
        }

        public Builder metereadId(String metereadId) {
            param.f_meteread_id = metereadId;
            return this;
        }

        public Builder alias(String alias) {
            param.f_alias = alias;
            return this;
        }

        public Builder inputtor(InstructInputtorEnum inputtor) {
            param.f_inputtor = inputtor;
            return this;
        }

        public Builder info(String info) {
            param.f_info = info;
            return this;
        }
    }

}
