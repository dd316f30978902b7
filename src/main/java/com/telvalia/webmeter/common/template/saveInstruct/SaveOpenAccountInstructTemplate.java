/*
 * Fills in the instruct fields for an open-account instruct in one of two variants and does the
 * follow-up writes. A Builder stores the DTO, the payload pour and a flag that build() defaults to
 * false. beforeExec sets the user id, type, JSON content and inputtor. The flag then picks the
 * title and dataId: the sale id for 开户充值, the user id for 开户建档. afterExec resets the open-account
 * state and, for the sale variant, marks the matching sale record as synced by sale type.
 */
package com.telvalia.webmeter.common.template.saveInstruct;

import com.telvalia.util.JsonHelper;
import com.telvalia.webmeter.common.basic.manage.InstructManage;
import com.telvalia.webmeter.common.dao.ChangeMeterDataDao;
import com.telvalia.webmeter.common.dao.SaleDataDao;
import com.telvalia.webmeter.common.dao.UserFilesDao;
import com.telvalia.webmeter.common.dto.GetOpenAccountDataDto;
import com.telvalia.webmeter.common.stereotype.Template;
import com.telvalia.webmeter.common.template.AbstractTemplateBuilder;
import com.telvalia.webmeter.common.template.pour.SaveTemplatePour;
import com.telvalia.webmeter.enums.BusinessExceptionCodeEnum;
import com.telvalia.webmeter.enums.business.InstructInputtorEnum;
import com.telvalia.webmeter.enums.business.InstructTypeEnum;
import com.telvalia.webmeter.enums.business.OpenAccountStateEnum;
import com.telvalia.webmeter.enums.business.SaleTypeEnum;
import com.telvalia.webmeter.exception.WebmeterException;
import com.telvalia.webmeter.tools.SpringBeanUtil;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插入开户请求指令模板类
 *
 */
@Template
public class SaveOpenAccountInstructTemplate extends BasicSaveInstructTemplate {
    private static final Logger LOGGER = LoggerFactory.getLogger(SaveOpenAccountInstructTemplate.class);

    private GetOpenAccountDataDto dto;
    private SaveTemplatePour saveTemplatePour;
    /**
     * Chooses between the recharge and file-creation variants; build() turns null into false so
     * later unboxing cannot see null.
     */
    private Boolean isSellUpdate;

    public static class Builder extends AbstractTemplateBuilder {
        private final SaveOpenAccountInstructTemplate template = SpringBeanUtil.getBean(SaveOpenAccountInstructTemplate.class);

        public Builder(GetOpenAccountDataDto dto, SaveTemplatePour saveTemplatePour) {
            this.template.dto = dto;
            this.template.saveTemplatePour = saveTemplatePour;
        }

        @Override
        public SaveOpenAccountInstructTemplate build() {
            // Defaults to false, so an unset or null flag gives the 开户建档 variant.
            this.template.isSellUpdate = Optional.ofNullable(this.template.isSellUpdate).orElse(false);
            return this.template;
        }

        public SaveOpenAccountInstructTemplate.Builder moduleName(String moduleName) {
            this.template.moduleName = moduleName;
            return this;
        }

        public SaveOpenAccountInstructTemplate.Builder isSellUpdate(Boolean isSellUpdate) {
            this.template.isSellUpdate = isSellUpdate;
            return this;
        }
    }

    protected SaveOpenAccountInstructTemplate(InstructManage instructManage, UserFilesDao userFilesDao, SaleDataDao saleDataDao, ChangeMeterDataDao changeMeterDataDao) {
        super(instructManage, userFilesDao, saleDataDao, changeMeterDataDao);
    }

    @Override
    protected void beforeExec() {
        this.userId = dto.getUserId();
        this.type = InstructTypeEnum.OpenAccount;
        this.content = JsonHelper.toJSON(saveTemplatePour.run(dto));
        this.inputtor = InstructInputtorEnum.SYSTEM_FILES_LIFE_CYCLE;

        // Example: with isSellUpdate true the instruct is titled 开户充值 and dataId is the sale id;
        // with false it is 开户建档 and dataId is the user id.
        if (this.isSellUpdate) {
            this.title = "开户充值";
            this.dataId = dto.getSellid();
        } else {
            this.title = "开户建档";
            this.dataId = dto.getUserId();
        }
    }

    @Override
    protected void afterExec() {
        // 修改用户档案开户状态
        userFilesDao.updateMeterOpenAccountState(dto.getUserId(), OpenAccountStateEnum.READY_ACCOUNT);

        // Only sale-backed instructs touch sale sync flags; the sale type picks which one, and
        // both use the sale id.
        if (this.isSellUpdate) {
            SaleTypeEnum typeEnum = dto.getType();

            // CHARGE updates the selling-gas sync state; REPLACE_METER_ADD_VOLUME and ADD_FEE
            // update the supply-gas sync state.
            if (typeEnum == SaleTypeEnum.CHARGE) {
                saleDataDao.updateSellingGasSyncState(dto.getSellid());
            } else if (typeEnum == SaleTypeEnum.REPLACE_METER_ADD_VOLUME || typeEnum == SaleTypeEnum.ADD_FEE) {
                saleDataDao.updateSupplyGasSyncState(dto.getSellid());
            } else {
                // Any other sale type, null included, throws here after the open-account state was
                // already updated above.
                throw new WebmeterException(BusinessExceptionCodeEnum.INVALID_RECHARGE_SOURCE_TYPE);
            }
        }
    }
}
