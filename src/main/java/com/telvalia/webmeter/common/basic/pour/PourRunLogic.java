package com.telvalia.webmeter.common.basic.pour;

import com.telvalia.webmeter.common.entity.InstructEntity;
import com.telvalia.webmeter.common.template.result.RunInstructTemplateResult;

/**
 * 模板（执行指令）回调接口（逻辑灌输者）
 *
 * @see com.telvalia.webmeter.common.template.InstructTemplate
 */
public interface PourRunLogic {

    /**
     * 执行回调逻辑
     *
     * @return 执行结果
     */
    RunInstructTemplateResult run(InstructEntity entity);

}
