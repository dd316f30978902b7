/*
 * Save-instruction template for gas recharge that, once the base exec has saved the instruction,
 * marks the matching charge record as finished. afterExec reads the entity's type value and picks
 * one of four CompatTools SQL builders, each given the template's dataId. It then runs that
 * statement through the inherited SqlServer.
 */
package com.telvalia.webmeter.common.template.member.saveInstruct;

import com.telvalia.webmeter.common.stereotype.Template;
import com.telvalia.webmeter.common.template.builder.SaveInstructTemplateBuilder;
import com.telvalia.webmeter.enums.BusinessExceptionCodeEnum;
import com.telvalia.webmeter.exception.WebmeterException;
import com.telvalia.webmeter.tools.CompatTools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 燃气产品上的充值保存指令式用模板
 *
 * @see com.telvalia.webmeter.common.template.builder.TemplateBuilder
 * @see com.telvalia.webmeter.common.template.Templates#buildSaveGasRechargeTemplate(org.json.JSONObject, com.telvalia.webmeter.common.basic.pour.PourSaveLogic)
 */
@Template
public class SaveGasRechargeTemplate extends SaveInstructTemplate {

    private static final Logger LOGGER = LoggerFactory.getLogger(SaveGasRechargeTemplate.class);

    public SaveGasRechargeTemplate(SaveInstructTemplateBuilder builder) {
        super(builder);
    }

    @Override
    public void afterExec() {
        // Runs first so any base after-step happens before the type switch.
        super.afterExec();
        // 根据不同的充值类型在不同的实体上更新充值完成标识
        String type = String.valueOf(getEntity().get("type"));
        // Several labels share a branch, e.g. 退费 falls through to the same update as 充值. A missing
        // type key throws a JSONException, and an unlisted value throws a WebmeterException;
        // because exec calls afterExec only after the save, the instruction already exists by
        // then.
        switch (type) {
            case "充值":
            case "退费":
            case "充值/退费":
                // 修改充值完成标识
                sqlServer.run(CompatTools.getUpdateChargeMeterSql(getDataId()));
                break;
            case "冲正":
                // 修改充值完成标识
                sqlServer.run(CompatTools.getUpdateCancelChargeMeterSql(getDataId()));
                break;
            case "补费扣费":
                // 修改充值完成标识
                sqlServer.run(CompatTools.getUpdateAdjustMoneyMeterSql(getDataId()));
                break;
            case "换表补气":
            case "补扣费/换表":
                // 修改充值完成标识
                sqlServer.run(CompatTools.getUpdateSupplyGasMeterSql(getDataId()));
                break;
            default:
                throw new WebmeterException(BusinessExceptionCodeEnum.INVALID_RECHARGE_SOURCE_TYPE, "充值源信息：" + type);
        }
    }
}
