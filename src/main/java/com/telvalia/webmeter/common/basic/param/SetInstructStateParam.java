/*
 * Holds the values for changing the state of an executed instruction. The constructor copies all
 * seven values once from a SetInstructStateParamBuilder, and the getters then only read them.
 * There are no setters and every field is final, so an instance does not change after
 * construction.
 */
package com.telvalia.webmeter.common.basic.param;

import com.telvalia.webmeter.common.basic.builder.SetInstructStateParamBuilder;
import com.telvalia.webmeter.enums.business.InstructStateEnum;

/**
 * 修改执行指令状态参数
 */

public class SetInstructStateParam {

    private final String id;

    private final String commandId;

    private final String condition;

    private final InstructStateEnum state;

    private final String metaData;

    private final String receiveMsg;

    private final String syncCommandId;

    /**
     * A null builder fails with NullPointerException at the first getter call. Later changes to
     * the builder do not reach this object, because each value is read from it only once.
     */
    public SetInstructStateParam(SetInstructStateParamBuilder builder) {
        this.id = builder.getId();
        this.commandId = builder.getCommandId();
        this.condition = builder.getCondition();
        this.state = builder.getState();
        this.metaData = builder.getMetaData();
        this.receiveMsg = builder.getReceiveMsg();
        this.syncCommandId = builder.getSyncCommandId();
    }

    public String getId() {
        return id;
    }

    public String getCommandId() {
        return commandId;
    }

    public String getCondition() {
        return condition;
    }

    public InstructStateEnum getState() {
        return state;
    }

    public String getMetaData() {
        return metaData;
    }

    public String getReceiveMsg() {
        return receiveMsg;
    }

    public String getSyncCommandId() {
        return syncCommandId;
    }
}
