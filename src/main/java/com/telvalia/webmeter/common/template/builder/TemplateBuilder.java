package com.telvalia.webmeter.common.template.builder;

import com.telvalia.webmeter.common.template.InstructTemplate;

/**
 * 构建指令模板的生成器
 *
 * @see InstructTemplate
 */
public abstract class TemplateBuilder {

    /**
     * 构建方法
     *
     * @return 构建出来的模板
     */
    public abstract InstructTemplate build();

}
