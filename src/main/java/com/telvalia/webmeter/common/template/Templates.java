/*
 * Static entry point that hands out instruction-template builders: three for saving (basic,
 * open-account, gas recharge) and one for running. Each method only forwards its arguments to the
 * matching builder's create factory. Callers then set optional values on the builder and call
 * build() to get the template whose exec() does the work.
 */
package com.telvalia.webmeter.common.template;

import com.telvalia.webmeter.common.basic.pour.PourRunLogic;
import com.telvalia.webmeter.common.basic.pour.PourSaveLogic;
import com.telvalia.webmeter.common.entity.InstructEntity;
import com.telvalia.webmeter.common.template.builder.impl.runInstruct.RunInstructTemplateBuilder;
import com.telvalia.webmeter.common.template.builder.impl.saveInstruct.SaveBasicInstructTemplateBuilder;
import com.telvalia.webmeter.common.template.builder.impl.saveInstruct.SaveGasRechargeTemplateBuilder;
import com.telvalia.webmeter.common.template.builder.impl.saveInstruct.SaveOpenAccountTemplateBuilder;
import com.telvalia.webmeter.enums.business.InstructTypeEnum;

import org.json.JSONObject;

/**
 * 模板门户
 *
 * @see com.telvalia.webmeter.common.template.InstructTemplate
 * @see com.telvalia.webmeter.common.template.builder.TemplateBuilder
 */
public class Templates {

    /**
     * 模板门户私有化
     */
    private Templates() {
    }

    /**
     * 创建基础模板生成器
     *
     * @param userId   用户编号
     * @param opAction 指令类型
     * @return 模板生成器
     */
    public static SaveBasicInstructTemplateBuilder buildSaveBasicInstructTemplate(String userId, InstructTypeEnum opAction) {
        // The builder starts with only userId and type; content, dataId, title, alias and
        // moduleName stay null until set through its chained public setters before build().
        return SaveBasicInstructTemplateBuilder.create(userId, opAction);
    }

    /**
     * 创建开户模板生成器
     *
     * @param entity        需要处理的实体
     * @param pourSaveLogic 回调逻辑
     * @return 模板生成器
     */
    public static SaveOpenAccountTemplateBuilder buildSaveOpenInstructTemplate(JSONObject entity, PourSaveLogic pourSaveLogic) {
        // The entity passed here is what SaveOpenAccountTemplate later reads its sellid and type
        // keys from in afterExec.
        return SaveOpenAccountTemplateBuilder.create(entity, pourSaveLogic);
    }

    /**
     * 创建充值模板基础生成器
     *
     * @return 充值模板基础生成器
     * @see com.telvalia.webmeter.common.template.member.saveInstruct.SaveGasRechargeTemplate
     */
    public static SaveGasRechargeTemplateBuilder buildSaveGasRechargeTemplate(JSONObject entity, PourSaveLogic pourSaveLogic) {
        // The entity must carry a type key, because SaveGasRechargeTemplate.afterExec switches on
        // it and throws for any value it does not list.
        return SaveGasRechargeTemplateBuilder.create(entity, pourSaveLogic);
    }

    /**
     * 运行指令模板
     *
     * @param instructEntity 指令实体
     * @return 指令执行生成器
     */
    public static RunInstructTemplateBuilder buildRunInstructTemplate(InstructEntity instructEntity, PourRunLogic pourRunLogic) {
        // Unlike the save builders, this one starts from an existing InstructEntity plus a
        // PourRunLogic that turns that entity into a RunInstructTemplateResult.
        return RunInstructTemplateBuilder.create(instructEntity, pourRunLogic);
    }
}
