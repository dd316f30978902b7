/*
 * Base save-instruction template. Its constructor copies every value from a
 * SaveInstructTemplateBuilder into final fields, and exec turns them into a SaveInstructParam,
 * saves it through InstructManage and returns the new instruction id. exec fixes the order
 * beforeExec, optional module name, save, afterExec, so subclasses add work by overriding the two
 * hooks. Subclasses use the protected getters together with the injected SqlServer and
 * InstructManage. Because the fields are final, a template reflects the builder as it was at
 * construction.
 */
package com.telvalia.webmeter.common.template.member.saveInstruct;

import com.telvalia.sql.SqlServer;
import com.telvalia.webmeter.common.basic.manage.InstructManage;
import com.telvalia.webmeter.common.basic.manage.param.SaveInstructParam;
import com.telvalia.webmeter.common.stereotype.Template;
import com.telvalia.webmeter.common.template.InstructTemplate;
import com.telvalia.webmeter.common.template.builder.SaveInstructTemplateBuilder;
import com.telvalia.webmeter.common.template.result.SaveInstructTemplateResult;
import com.telvalia.webmeter.enums.business.InstructInputtorEnum;
import com.telvalia.webmeter.enums.business.InstructTypeEnum;
import com.telvalia.webmeter.tools.WebMeterInfo;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 保存指令基础模板
 * <p>
 * 普通通用数据，直接作为骨架数据使用，灵活的无法融入模板的数据，在外部通过获取补充
 *
 * @see com.telvalia.webmeter.common.template.builder.SaveInstructTemplateBuilder
 */
@Template
public class SaveInstructTemplate extends InstructTemplate {

    /**
     * sql服务
     */
    @Autowired
    protected SqlServer sqlServer;

    /**
     * 指令管理自动依赖
     */
    @Autowired
    protected InstructManage instructManage;

    /*----------------------start builder data----------------------*/
    /**
     * 用户编号ID
     */
    private final String userId;
    /**
     * 指令类型
     */
    private final InstructTypeEnum type;

    /**
     * 内容
     */
    private final String content;

    /**
     * 数据编号ID
     */
    private final String dataId;

    /**
     * 标题
     */
    private final String title;

    /**
     * 别名
     */
    private final String alias;

    /**
     * 输入类型
     */
    private final InstructInputtorEnum inputtor;

    /**
     * 执行模块
     */
    private final String moduleName;

    /**
     * 需要处理的实体
     */
    private final JSONObject entity;
    /*----------------------end builder data----------------------*/

    private static final Logger LOGGER = LoggerFactory.getLogger(SaveInstructTemplate.class);

    /**
     * 通过 Builder 模式构建
     *
     * @param builder 构造者
     */
    public SaveInstructTemplate(SaveInstructTemplateBuilder builder) {
        // The values are read through the builder's getters, so a builder subclass that overrides
        // them, such as SaveBasicInstructTemplateBuilder, decides what lands here.
        this.userId = builder.getUserId();
        this.type = builder.getType();
        this.content = builder.getContent();
        this.dataId = builder.getDataId();
        this.title = builder.getTitle();
        this.alias = builder.getAlias();
        this.inputtor = builder.getInputtor();
        this.moduleName = builder.getModuleName();
        this.entity = builder.getEntity();
    }

    /**
     * 执行前
     */
    @Override
    public void beforeExec() {

    }

    /**
     * 执行
     *
     * @return 执行结果
     */
    @Override
    public SaveInstructTemplateResult exec() throws Exception {
        // Both hooks are called from inside exec, so callers should only call exec; calling
        // beforeExec or afterExec directly as well would run them twice.
        beforeExec();

        // A null moduleName leaves WebMeterInfo untouched instead of passing null to it.
        if (moduleName != null) {
            WebMeterInfo.setModuleName(moduleName);
        }
        LOGGER.info("----------表编号：{}开始通过模板保存指令--------", userId);
        // The builder values map one to one onto the param: type goes to the Builder constructor
        // and the rest to chained setters.
        SaveInstructParam param = new SaveInstructParam.Builder(type)
                .alias(alias)
                .title(title)
                .inputtor(inputtor)
                .contentData(content)
                .dataId(dataId)
                .build();
        // If save throws, afterExec is skipped and the exception leaves exec, so a subclass's
        // follow-up updates run only once an instruction id exists.
        String instructId = instructManage.save(userId, param);
        // type.getValue() is dereferenced here, so a null type throws after the instruction has
        // already been saved.
        LOGGER.info("通过模板保存{}指令成功，ID:{}", type.getValue(), instructId);

        // An exception from afterExec propagates out of exec after the save, so the caller gets no
        // result even though the instruction exists.
        afterExec();

        return new SaveInstructTemplateResult(instructId);
    }

    /**
     * 执行后一部分处理语句
     */
    @Override
    public void afterExec() {

    }


    /*----------------------start getter----------------------*/
    protected SqlServer getSqlServer() {
        // These protected getters give subclasses read access to the copied builder values and the
        // injected services.
        return sqlServer;
    }

    protected InstructManage getInstructManage() {
        return instructManage;
    }

    protected String getUserId() {
        return userId;
    }

    protected InstructTypeEnum getType() {
        return type;
    }

    protected String getContent() {
        return content;
    }

    protected String getDataId() {
        return dataId;
    }

    protected String getTitle() {
        return title;
    }

    protected String getAlias() {
        return alias;
    }

    protected InstructInputtorEnum getInputtor() {
        return inputtor;
    }

    protected String getModuleName() {
        return moduleName;
    }

    protected JSONObject getEntity() {
        return entity;
    }
    /*----------------------end getter----------------------*/
}
