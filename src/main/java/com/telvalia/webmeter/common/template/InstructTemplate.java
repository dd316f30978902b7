package com.telvalia.webmeter.common.template;

import com.telvalia.webmeter.common.template.result.TemplateResult;

/**
 * 指令模板
 *
 * @see com.telvalia.webmeter.common.stereotype.Template
 */
public abstract class InstructTemplate {

    /**
     * 执行前
     */
    public abstract void beforeExec();

    /**
     * 执行
     *
     * @return 执行结果
     */
    public abstract TemplateResult exec() throws Exception;

    /**
     * 执行后
     */
    public abstract void afterExec();

}
