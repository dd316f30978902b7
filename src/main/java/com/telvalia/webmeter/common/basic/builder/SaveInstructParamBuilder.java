/*
 * Gathers the fields of a SaveInstructParam through chained setters and passes itself to the
 * SaveInstructParam constructor in build. The two static factories fix the instruction type and
 * either a user id or a condition, and they leave the other one null. The title defaults to the
 * type's display value. State, content data and inputtor start at READY, "{}" and SYSTEM_DEFAULT,
 * and their setters ignore null, so those defaults survive a null argument.
 */
package com.telvalia.webmeter.common.basic.builder;

import com.telvalia.webmeter.common.basic.param.SaveInstructParam;
import com.telvalia.webmeter.enums.InstructInputtorEnum;
import com.telvalia.webmeter.enums.InstructStateEnum;
import com.telvalia.webmeter.enums.InstructTypeEnum;
import lombok.Getter;

public class SaveInstructParamBuilder {

    @Getter
    private InstructTypeEnum type;
    @Getter
    private String userId;
    @Getter
    private String condition;
    @Getter
    private String title;
    @Getter
    private InstructStateEnum state = InstructStateEnum.READY;
    @Getter
    private String contentData = "{}";
    @Getter
    private String dataId;
    @Getter
    private String metereadId;
    @Getter
    private String meterBrandName;
    @Getter
    private InstructInputtorEnum inputtor = InstructInputtorEnum.SYSTEM_DEFAULT;
    @Getter
    private String reasonInfo;
    @Getter
    private String meterInfoSql;

    public static SaveInstructParamBuilder create(InstructTypeEnum type, String userId) {
        return new SaveInstructParamBuilder(type, userId, null);
    }

    public static SaveInstructParamBuilder createByCondition(InstructTypeEnum type, String cond) {
        return new SaveInstructParamBuilder(type, null, cond);
    }

    public SaveInstructParam build() {
        return new SaveInstructParam(this);
    }

    /**
     * setType must run before setTitle, because setTitle reads type; a null type throws
     * NullPointerException at type.getValue().
     */
    private SaveInstructParamBuilder(InstructTypeEnum type, String userId, String cond) {
        setType(type);
        setTitle(type.getValue());
        setUserId(userId);
        setCondition(cond);
    }

    protected SaveInstructParamBuilder setType(InstructTypeEnum type) {
        this.type = type;
        return this;
    }

    protected SaveInstructParamBuilder setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    protected SaveInstructParamBuilder setCondition(String cond) {
        this.condition = cond;
        return this;
    }

    /**
     * A null title falls back to the type's value instead of clearing the field: setTitle(null) on
     * a GasRecharge builder gives "远程充值".
     */
    public SaveInstructParamBuilder setTitle(String title) {
        this.title = title == null ? type.getValue() : title;
        return this;
    }

    public SaveInstructParamBuilder setState(InstructStateEnum state) {
        if (state != null) {
            this.state = state;
        }
        return this;
    }

    /**
     * Null is ignored, so contentData is never null and stays "{}" unless replaced.
     */
    public SaveInstructParamBuilder setContentData(String contentData) {
        if (contentData != null) {
            this.contentData = contentData;
        }
        return this;
    }

    /**
     * Unlike state, content data and inputtor, this and the remaining setters store null as given,
     * which clears any earlier value.
     */
    public SaveInstructParamBuilder setDataId(String dataId) {
        this.dataId = dataId;
        return this;
    }

    public SaveInstructParamBuilder setMetereadId(String metereadId) {
        this.metereadId = metereadId;
        return this;
    }

    public SaveInstructParamBuilder setMeterBrandName(String meterBrandName) {
        this.meterBrandName = meterBrandName;
        return this;
    }

    public SaveInstructParamBuilder setInputtor(InstructInputtorEnum inputtor) {
        if (inputtor != null) {
            this.inputtor = inputtor;
        }
        return this;
    }

    public SaveInstructParamBuilder setReasonInfo(String reasonInfo) {
        this.reasonInfo = reasonInfo;
        return this;
    }

    public SaveInstructParamBuilder setMeterInfoSql(String meterInfoSql) {
        this.meterInfoSql = meterInfoSql;
        return this;
    }

}
