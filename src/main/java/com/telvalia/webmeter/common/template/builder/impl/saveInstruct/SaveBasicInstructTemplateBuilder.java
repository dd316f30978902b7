/*
 * Concrete builder for a plain save instruction that starts from only a user id and a type. It
 * redeclares every scalar field of its parent and overrides the matching getters and setters, so
 * the values callers set are stored in this class. Entity and save logic are not redeclared and
 * come from the parent. Setters are public and return this subtype, so a chain can end in build(),
 * which yields a SaveInstructTemplate that reads the values through the overridden getters.
 */
package com.telvalia.webmeter.common.template.builder.impl.saveInstruct;

import com.telvalia.webmeter.common.template.builder.SaveInstructTemplateBuilder;
import com.telvalia.webmeter.common.template.member.saveInstruct.SaveInstructTemplate;
import com.telvalia.webmeter.enums.business.InstructInputtorEnum;
import com.telvalia.webmeter.enums.business.InstructTypeEnum;
import com.telvalia.webmeter.tools.SpringBeanUtil;

/**
 * 保存基础指令模板构建者
 *
 * @see SaveInstructTemplateBuilder
 * @see SaveInstructTemplate
 */
public class SaveBasicInstructTemplateBuilder extends SaveInstructTemplateBuilder {

    /**
     * 用户编号ID
     */
    private String userId;
    /**
     * 指令类型
     */
    private InstructTypeEnum type;
    /**
     * 内容
     */
    private String content;
    /**
     * 数据编号ID
     */
    private String dataId;
    /**
     * 标题
     */
    private String title;
    /**
     * 别名
     */
    private String alias;
    /**
     * 输入类型
     */
    private InstructInputtorEnum inputtor = InstructInputtorEnum.SYSTEM_DEFAULT;
    /**
     * 执行模块
     */
    private String moduleName;

    /**
     * 从通用模板中构建此模板
     *
     * @param userId 用户编号ID
     * @param type   指令类型
     */
    protected SaveBasicInstructTemplateBuilder(String userId, InstructTypeEnum type) {
        // The parent constructor calls setUserId and setType, which dispatch to the overrides
        // below and fill this class's userId and type. Those two fields have no initializer, so
        // the values survive the rest of construction, while inputtor is set to SYSTEM_DEFAULT
        // after super returns.
        super(userId, type);
    }

    /**
     * 快速构建
     *
     * @param userId 本次执行指令的用户
     * @param type   指令的类型
     * @return 模板对象构建者
     */
    public static SaveBasicInstructTemplateBuilder create(String userId, InstructTypeEnum type) {
        // Factory used by Templates.buildSaveBasicInstructTemplate; the constructor is protected,
        // so outside the package and subclasses this is the way to get an instance.
        return new SaveBasicInstructTemplateBuilder(userId, type);
    }

    /**
     * 构建方法
     *
     * @return 构建出来的模板
     */
    @Override
    public SaveInstructTemplate build() {
        // The template's constructor reads through this builder's getters, so the values set on
        // this class reach it. getEntity is not overridden and returns the parent's entity, which
        // this construction path never sets, so it is null unless setEntity is called.
        return SpringBeanUtil.getBean(SaveInstructTemplate.class, this);
    }

    /*----------------------getter----------------------*/
    @Override
    public String getUserId() {
        // The overrides return this class's fields, so anything stored in the parent's same-named
        // fields is not seen by the template.
        return userId;
    }

    @Override
    public InstructTypeEnum getType() {
        return type;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public String getDataId() {
        return dataId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public InstructInputtorEnum getInputtor() {
        return inputtor;
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    /*----------------------func----------------------*/

    @Override
    public SaveBasicInstructTemplateBuilder setUserId(String userId) {
        // The overrides widen access to public and narrow the return type, so a chain stays typed
        // as this builder, e.g. create(u, t).setTitle(x).setDataId(d).build().
        this.userId = userId;
        return this;
    }

    @Override
    public SaveBasicInstructTemplateBuilder setType(InstructTypeEnum type) {
        this.type = type;
        return this;
    }

    @Override
    public SaveBasicInstructTemplateBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    @Override
    public SaveBasicInstructTemplateBuilder setDataId(String dataId) {
        this.dataId = dataId;
        return this;
    }

    @Override
    public SaveBasicInstructTemplateBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public SaveBasicInstructTemplateBuilder setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    @Override
    public SaveBasicInstructTemplateBuilder setInputtor(InstructInputtorEnum inputtor) {
        this.inputtor = inputtor;
        return this;
    }

    @Override
    public SaveBasicInstructTemplateBuilder setModuleName(String moduleName) {
        this.moduleName = moduleName;
        return this;
    }


}
