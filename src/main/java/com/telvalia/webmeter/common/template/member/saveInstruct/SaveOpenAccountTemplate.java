/*
 * Save-instruction template for account opening that, once the base exec has saved the
 * instruction, updates the user file and, if asked, the related sale record. afterExec reads
 * sellid and type from the builder's entity and runs the user-file update with code 2. When
 * isSellUpdate is true, it then marks the sale record according to type.
 */
package com.telvalia.webmeter.common.template.member.saveInstruct;

import com.telvalia.webmeter.common.stereotype.Template;
import com.telvalia.webmeter.common.template.builder.impl.saveInstruct.SaveOpenAccountTemplateBuilder;
import com.telvalia.webmeter.enums.BusinessExceptionCodeEnum;
import com.telvalia.webmeter.exception.WebmeterException;
import com.telvalia.webmeter.tools.CompatTools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 开户保存指令实用模板
 *
 * @see SaveOpenAccountTemplateBuilder
 * @see com.telvalia.webmeter.common.template.Templates#buildSaveOpenInstructTemplate(org.json.JSONObject, com.telvalia.webmeter.common.basic.pour.PourSaveLogic)
 */
@Template
public class SaveOpenAccountTemplate extends SaveInstructTemplate {

    /**
     * 是否更新销售记录
     */
    private final Boolean isSellUpdate;

    private static final Logger LOGGER = LoggerFactory.getLogger(SaveOpenAccountTemplate.class);

    /**
     * 构造处理
     *
     * @param builder 构建好的模板对象
     */
    public SaveOpenAccountTemplate(SaveOpenAccountTemplateBuilder builder) {
        super(builder);
        // The flag is read once here from the open-account builder; it is a Boolean, so a null
        // value throws a NullPointerException when afterExec unboxes it.
        this.isSellUpdate = builder.getIsSellUpdate();
    }

    @Override
    public void afterExec() {
        super.afterExec();
        // 获取销售表ID
        String sellId = String.valueOf(getEntity().get("sellid"));
        // 获取充值源信息
        String type = String.valueOf(getEntity().get("type"));

        // 更新用户档案，再根据不同的充值类型在不同的实体上更新充值完成标识
        sqlServer.run(CompatTools.getUpdateUserFilesSql(getUserId(), 2));
        // The user-file update above runs whatever the flag is. When the flag is false, type is
        // never checked, so an unlisted type throws only when the flag is true.
        if (isSellUpdate) {
            switch (type) {
                case "充值":
                    // Single quotes in sellId are doubled before it is passed along with the
                    // statement's {} marker.
                    sqlServer.run("update t_sellinggas set f_sendsuccess = '成功' where id = '{}'", sellId.replace("'", "''"));
                    break;
                case "换表补气":
                    // Unlike SaveGasRechargeTemplate, which passes dataId, this branch passes the
                    // sale id read from the entity.
                    sqlServer.run(CompatTools.getUpdateSupplyGasMeterSql(sellId));
                    break;
                default:
                    throw new WebmeterException(BusinessExceptionCodeEnum.INVALID_RECHARGE_SOURCE_TYPE, "充值源信息：" + type);
            }
        }

    }

    protected Boolean getIsSellUpdate() {
        return isSellUpdate;
    }
}
