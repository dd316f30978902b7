/*
 * Runs one stored instruct and records its outcome. A Builder takes the instruct type, the
 * instruct data and the pour callback, plus an optional module name, extra params and a state
 * callback, and writes them into a container-fetched template. exec() first checks the meter table
 * state: a non-normal state on any template type but ChangeMeter cancels the instruct without
 * running it. Otherwise it runs the pour, then calls the optional callback with the pour's state,
 * then saves the state through InstructManage unless the result disables updating.
 */
package com.telvalia.webmeter.common.template.runInstruct;

import com.telvalia.webmeter.common.basic.manage.InstructManage;
import com.telvalia.webmeter.common.basic.manage.param.instructmanage.SetInstructStateParam;
import com.telvalia.webmeter.common.dto.GetInstructDto;
import com.telvalia.webmeter.common.stereotype.Template;
import com.telvalia.webmeter.common.template.AbstractTemplate;
import com.telvalia.webmeter.common.template.AbstractTemplateBuilder;
import com.telvalia.webmeter.common.template.pour.RunTemplatePour;
import com.telvalia.webmeter.common.template.pour.RunTemplatePourCall;
import com.telvalia.webmeter.common.template.pour.param.RunTemplatePourCallParam;
import com.telvalia.webmeter.common.template.result.RunInstructTemplateResult;
import com.telvalia.webmeter.enums.business.InstructStateEnum;
import com.telvalia.webmeter.enums.business.InstructTypeEnum;
import com.telvalia.webmeter.enums.business.MeterTableStateEnum;
import com.telvalia.webmeter.tools.SpringBeanUtil;
import com.telvalia.webmeter.tools.WebMeterInfo;

import java.util.Optional;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 指令Adapter
 *
 */
@Template
public class BasicRunInstructTemplate extends AbstractTemplate {
    private static final Logger LOGGER = LoggerFactory.getLogger(BasicRunInstructTemplate.class);

    // 指令类型
    private InstructTypeEnum type;
    // 执行指令需要的所有数据
    private GetInstructDto getInstructDto;
    // 执行指令回调
    private RunTemplatePour runTemplatePour;

    /**
     * 可选参数
     */
    // 额外参数
    private JSONObject templatePourExtraParams;
    // 模块名称
    private String moduleName;
    // 更新单据状态
    private RunTemplatePourCall runTemplatePourCall;
    // 单据状态回调额外参数
    private JSONObject templatePourCallExtraParams;

    /**
     * 服务
     */
    private final InstructManage instructManage;

    /**
     * Private, so instances come from the container; the builder fetches one through
     * SpringBeanUtil and fills its fields.
     */
    private BasicRunInstructTemplate(InstructManage instructManage) {
        this.instructManage = instructManage;
    }

    public static class Builder extends AbstractTemplateBuilder {
        /**
         * The builder writes straight into the fields of this fetched bean, so build() only hands
         * that same object back.
         */
        private final BasicRunInstructTemplate template = SpringBeanUtil.getBean(BasicRunInstructTemplate.class);

        /**
         * The three required parts; the given type may differ from the DTO's own instruct type.
         */
        public Builder(InstructTypeEnum type, GetInstructDto getInstructDto, RunTemplatePour runTemplatePour) {
            this.template.type = type;
            this.template.getInstructDto = getInstructDto;
            this.template.runTemplatePour = runTemplatePour;
        }

        @Override
        public BasicRunInstructTemplate build() {
            return template;
        }

        public Builder moduleName(String moduleName) {
            this.template.moduleName = moduleName;
            return this;
        }

        public Builder templatePourExtraParams(JSONObject templatePourExtraParams) {
            this.template.templatePourExtraParams = templatePourExtraParams;
            return this;
        }

        public Builder templatePourCall(RunTemplatePourCall runTemplatePourCall) {
            this.template.runTemplatePourCall = runTemplatePourCall;
            return this;
        }

        public Builder templatePourCallExtraParams(JSONObject templatePourCallExtraParams) {
            this.template.templatePourCallExtraParams = templatePourCallExtraParams;
            return this;
        }
    }

    /**
     * 前置切点
     */
    @Override
    protected void beforeExec() {

    }

    /**
     * 模板方法，执行模板内容
     */
    @Override
    public RunInstructTemplateResult exec() {
        // 设置环境变量
        if (Optional.ofNullable(moduleName).isPresent()) {
            // Skipped when no module name was given, so WebMeterInfo is not called at all in that
            // case.
            WebMeterInfo.setModuleName(moduleName);
        }

        String instructTypeValue = getInstructDto.getF_instruct_type().getValue();

        RunInstructTemplateResult result;

        // 表档案状态不为空且不是正常档案，且指令类型不是更换表时，自动取消指令
        if (Optional.ofNullable(getInstructDto.getF_table_state()).isPresent()
                && getInstructDto.getF_table_state() != MeterTableStateEnum.NORMAL && type != InstructTypeEnum.ChangeMeter) {
            // Example: a table state other than NORMAL on a non-ChangeMeter template skips the
            // pour entirely; the stored instruct becomes CANCELED while the returned result
            // reports FAILED, both carrying this message. A null table state falls through to
            // normal execution.
            String receiveMsg = "已自动取消，原因：表档案状态为" + getInstructDto.getF_table_state() + "，预期值：" + MeterTableStateEnum.NORMAL.getValue();

            SetInstructStateParam param = new SetInstructStateParam.Builder(InstructStateEnum.CANCELED)
                    .id(getInstructDto.getId()).receiveMsg(receiveMsg).build();
            instructManage.setInstructState(param);

            result = new RunInstructTemplateResult.Builder().state(InstructStateEnum.FAILED).receiveMsg(receiveMsg).build();
        } else {
            String meterNumber = getInstructDto.getF_meternumber();
            if (Optional.ofNullable(meterNumber).isPresent()) {
                LOGGER.info("----------" + meterNumber + "开始执行" + instructTypeValue + "指令");
            } else {
                LOGGER.info("----------开始执行" + instructTypeValue + "指令");
            }

            // 回调执行指令
            result = runTemplatePour.run(getInstructDto, templatePourExtraParams);

            // 设置用户单据状态
            if (Optional.ofNullable(runTemplatePourCall).isPresent()) {

                // Runs after the pour so the callback gets the pour's resulting state together
                // with the user id, meter number and DTO; skipped when no callback was set.
                RunTemplatePourCallParam param = new RunTemplatePourCallParam.Builder(getInstructDto.getUserId(),
                        getInstructDto.getF_meternumber(), result.getState(), getInstructDto)
                        .extraParams(templatePourCallExtraParams)
                        .build();

                runTemplatePourCall.run(param);
            }

            // 是否禁用了更新单据状态
            if (!result.getDisableUpdate()) {
                // 设置元数据
                String metaData = Optional.ofNullable(result.getMetaData())
                        .orElseGet(getInstructDto::getF_instruct_content);

                // Saves the pour's state, message and sync command id against the instruct id;
                // metadata falls back to the DTO's instruct content when the result gives none.
                SetInstructStateParam param = new SetInstructStateParam.Builder(result.getState())
                        .receiveMsg(result.getReceiveMsg()).metaData(metaData)
                        .syncCommandId(result.getSyncCommandId())
                        .id(getInstructDto.getId()).build();

                instructManage.setInstructState(param);
            } else {
                // When the result disables updating, this template writes no instruct state at
                // all.
                LOGGER.info("禁用更新指令状态");
            }

        }

        // Reached on both branches, so result.getState() must be non-null here since its value is
        // read.
        LOGGER.info("ID：{}，指令类型：{}，执行完毕：状态：{}，响应信息：{}", getInstructDto.getId(), instructTypeValue, result.getState().getValue(), result.getReceiveMsg());

        return result;
    }

    /**
     * 后置切点
     */
    @Override
    protected void afterExec() {

    }

}
