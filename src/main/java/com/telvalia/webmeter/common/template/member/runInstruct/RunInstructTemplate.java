/*
 * Runs one stored instruction. exec sets the module name when one is given, looks up the
 * meter-table state from the meter number, and then either cancels the instruction or passes it to
 * the PourRunLogic. After a run it may also invoke the PourRunLogicCall with the resulting state,
 * the entity and extra parameters. All collaborators except instructManage are fixed by the
 * builder at construction, and the protected getters expose them to subclasses.
 */
package com.telvalia.webmeter.common.template.member.runInstruct;

import com.telvalia.webmeter.common.basic.manage.InstructManage;
import com.telvalia.webmeter.common.basic.pour.PourRunLogic;
import com.telvalia.webmeter.common.basic.pour.PourRunLogicCall;
import com.telvalia.webmeter.common.entity.InstructEntity;
import com.telvalia.webmeter.common.stereotype.Template;
import com.telvalia.webmeter.common.template.InstructTemplate;
import com.telvalia.webmeter.common.template.builder.impl.runInstruct.RunInstructTemplateBuilder;
import com.telvalia.webmeter.common.template.member.saveInstruct.SaveInstructTemplate;
import com.telvalia.webmeter.common.template.result.RunInstructTemplateResult;
import com.telvalia.webmeter.enums.business.InstructStateEnum;
import com.telvalia.webmeter.enums.business.InstructTypeEnum;
import com.telvalia.webmeter.enums.business.MeterTableStateEnum;
import com.telvalia.webmeter.tools.WebMeterInfo;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 执行指令模板类
 */
@Template
public class RunInstructTemplate extends InstructTemplate {

    /**
     * Filled by field injection after construction, so it is not available inside the constructor.
     */
    @Autowired
    private InstructManage instructManage;

    /**
     * 指令实体对象
     */
    private final InstructEntity instructEntity;

    /**
     * 执行指令逻辑接口实现类对象
     */
    private final PourRunLogic pourRunLogic;

    /**
     * 执行指令逻辑回调接口实现类对象
     */
    private final PourRunLogicCall pourRunLogicCall;

    /**
     * 传递给逻辑执行回调的额外参数
     */
    private final JSONObject pourCallLogicParams;

    /**
     * 动态加载的模块名字
     */
    private final String moduleName;

    private static final Logger LOGGER = LoggerFactory.getLogger(SaveInstructTemplate.class);

    /**
     * Copies all five settings from the builder; pourRunLogicCall, pourCallLogicParams and
     * moduleName may be null, and exec checks moduleName and pourRunLogicCall before use.
     */
    public RunInstructTemplate(RunInstructTemplateBuilder builder) {
        this.instructEntity = builder.getInstructEntity();
        this.pourRunLogic = builder.getPourRunLogic();
        this.moduleName = builder.getModuleName();
        this.pourRunLogicCall = builder.getPourRunLogicCall();
        this.pourCallLogicParams = builder.getPourCallLogicParams();
    }

    @Override
    public void beforeExec() {

    }

    @Override
    public RunInstructTemplateResult exec() {
        /*
         * 处理动态加载的模块名字
         */
        String currModuleName = this.moduleName;
        // A null module name leaves whatever WebMeterInfo already holds unchanged.
        if (currModuleName != null) {
            WebMeterInfo.setModuleName(currModuleName);
        }
        // A null state from toType skips the cancel branch, so the instruction runs as if the
        // meter were normal.
        MeterTableStateEnum meterTableStateEnum = MeterTableStateEnum.toType(this.instructEntity.getF_meternumber());
        RunInstructTemplateResult runInstructTemplateResult;
        InstructTypeEnum instructTypeEnum = this.instructEntity.getF_instruct_type();
        /*
         * 表档案状态不是正常且不是换表指令时，直接作废该指令
         */
        if (meterTableStateEnum != null
                && meterTableStateEnum != MeterTableStateEnum.NORMAL
                && instructTypeEnum != InstructTypeEnum.ChangeMeter) {
            // The {object.f_table_state} placeholder stays literal here; nothing in this method
            // substitutes it.
            String receiveMsg = "已自动取消，原因：表档案状态为{object.f_table_state}，预期值：正常";
            // On cancellation neither pourRunLogic nor the callback runs. For example, a
            // non-normal meter with a ChangeMeter instruction still takes the else branch and
            // executes.
            runInstructTemplateResult = new RunInstructTemplateResult(InstructStateEnum.CANCELED);
            runInstructTemplateResult.setReceiveMsg(receiveMsg);
        } else {
            if (instructEntity.getF_meternumber() != null) {
                LOGGER.info("----------{}开始执行{}指令--------", instructEntity.getF_meternumber(), instructTypeEnum.getValue());
            } else{
                LOGGER.info("----------开始执行{}指令--------", instructTypeEnum.getValue());
            }
            // 执行指令
            runInstructTemplateResult = this.pourRunLogic.run(instructEntity);
            // The callback is optional and receives the state taken from the run result, together
            // with the same entity.
            if (this.pourRunLogicCall != null) {
                // 处理指令执行后的逻辑
                this.pourRunLogicCall.call(runInstructTemplateResult.getState(), instructEntity, this.pourCallLogicParams);
            }
            // The disable-update flag only produces a log line here; the result is returned
            // unchanged for the caller to act on.
            if (runInstructTemplateResult.getIsDisableUpdate()) {
                LOGGER.info("禁用更新指令状态");
            }
        }
        // Reached by both the cancelled and the executed path, so every exec call ends with one
        // summary line.
        LOGGER.info("ID：{}，指令类型：{}，执行完毕：状态：{}，信息：{}", this.instructEntity.getId(), this.instructEntity.getF_instruct_type(), runInstructTemplateResult.getState(), runInstructTemplateResult.getReceiveMsg());
        return runInstructTemplateResult;
    }

    @Override
    public void afterExec() {

    }

    protected InstructManage getInstructManage() {
        return instructManage;
    }

    protected InstructEntity getInstructEntity() {
        return instructEntity;
    }

    protected PourRunLogic getPourRunLogic() {
        return pourRunLogic;
    }

    protected PourRunLogicCall getPourRunLogicCall() {
        return pourRunLogicCall;
    }

    protected JSONObject getPourCallLogicParams() {
        return pourCallLogicParams;
    }

    protected String getModuleName() {
        return moduleName;
    }
}
