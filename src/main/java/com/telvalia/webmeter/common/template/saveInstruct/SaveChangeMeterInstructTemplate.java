/*
 * Fills in the instruct fields for a change-meter (换表/注销) instruct and does the follow-up writes.
 * A Builder stores the change-meter DTO and a pour that builds the payload. beforeExec sets the
 * user id from the old user files id, the type, the JSON content, the inputtor and the title.
 * afterExec resets the old user's open-account state and marks the change-meter record as synced.
 */
package com.telvalia.webmeter.common.template.saveInstruct;

import com.telvalia.util.JsonHelper;
import com.telvalia.webmeter.common.basic.manage.InstructManage;
import com.telvalia.webmeter.common.dao.ChangeMeterDataDao;
import com.telvalia.webmeter.common.dao.SaleDataDao;
import com.telvalia.webmeter.common.dao.UserFilesDao;
import com.telvalia.webmeter.common.dto.GetChangeMeterDataDto;
import com.telvalia.webmeter.common.stereotype.Template;
import com.telvalia.webmeter.common.template.AbstractTemplateBuilder;
import com.telvalia.webmeter.common.template.pour.SaveTemplatePour;
import com.telvalia.webmeter.enums.business.InstructInputtorEnum;
import com.telvalia.webmeter.enums.business.InstructTypeEnum;
import com.telvalia.webmeter.enums.business.OpenAccountStateEnum;
import com.telvalia.webmeter.tools.SpringBeanUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插入换表指令模板类
 *
 */
@Template
public class SaveChangeMeterInstructTemplate extends BasicSaveInstructTemplate {
    private static final Logger LOGGER = LoggerFactory.getLogger(SaveChangeMeterInstructTemplate.class);

    private GetChangeMeterDataDto dto;
    private SaveTemplatePour saveTemplatePour;

    public static class Builder extends AbstractTemplateBuilder {
        private final SaveChangeMeterInstructTemplate template = SpringBeanUtil.getBean(SaveChangeMeterInstructTemplate.class);

        public Builder(GetChangeMeterDataDto dto, SaveTemplatePour saveTemplatePour) {
            this.template.dto = dto;
            this.template.saveTemplatePour = saveTemplatePour;
        }

        @Override
        public SaveChangeMeterInstructTemplate build() {
            return this.template;
        }

        public SaveChangeMeterInstructTemplate.Builder moduleName(String moduleName) {
            this.template.moduleName = moduleName;
            return this;
        }

    }

    protected SaveChangeMeterInstructTemplate(InstructManage instructManage, UserFilesDao userFilesDao, SaleDataDao saleDataDao, ChangeMeterDataDao changeMeterDataDao) {
        super(instructManage, userFilesDao, saleDataDao, changeMeterDataDao);
    }

    @Override
    protected void beforeExec() {
        // Uses the old user files id; unlike the open-account template, dataId is left unset here.
        this.userId = dto.getF_userfiles_id_old();
        this.type = InstructTypeEnum.ChangeMeter;
        // The pour turns the change-meter DTO into the instruct payload, which is stored as JSON
        // content.
        this.content = JsonHelper.toJSON(saveTemplatePour.run(dto));
        this.inputtor = InstructInputtorEnum.SYSTEM_FILES_LIFE_CYCLE;
        this.title = "换表/注销";
    }

    /**
     * Resets the old user's open-account state to READY_ACCOUNT and marks the change-meter record,
     * found by the DTO id, as synced.
     */
    @Override
    protected void afterExec() {
        // 修改用户档案开户状态
        userFilesDao.updateMeterOpenAccountState(dto.getF_userfiles_id_old(), OpenAccountStateEnum.READY_ACCOUNT);
        // 修改换表同步状态
        changeMeterDataDao.updateChangeMeterSyncState(dto.getId());
    }
}
