/*
 * Save-instruction template for meter changes that keeps the base save flow unchanged. The
 * constructor passes the builder up and exec delegates to SaveInstructTemplate.exec, and the class
 * has no afterExec hook of its own.
 */
package com.telvalia.webmeter.common.template.member.saveInstruct;

import com.telvalia.webmeter.common.stereotype.Template;
import com.telvalia.webmeter.common.template.builder.SaveInstructTemplateBuilder;
import com.telvalia.webmeter.common.template.result.SaveInstructTemplateResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 换表保存指令模板
 *
 * @see SaveInstructTemplate
 */
@Template
public class SaveChangeMeterTemplate extends SaveInstructTemplate{

    private static final Logger LOGGER = LoggerFactory.getLogger(SaveChangeMeterTemplate.class);

    /**
     * 构造处理
     *
     * @param builder 构建好的模板对象
     */
    public SaveChangeMeterTemplate(SaveInstructTemplateBuilder builder) {
        super(builder);
    }

    /**
     * Returns the base result, so the saved instruction id is the only output.
     */
    @Override
    public SaveInstructTemplateResult exec() throws Exception {
        return super.exec();
    }
}
