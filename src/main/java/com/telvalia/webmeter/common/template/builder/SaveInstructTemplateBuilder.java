/*
 * Holds the shared state and fluent setters for builders of save-instruction templates, and
 * SaveInstructTemplate copies these values in its constructor. One constructor takes just a user
 * id and a type. The other derives the user id, alias and content from a JSONObject, running the
 * PourSaveLogic to produce the content. Setters return this so calls can be chained, and
 * subclasses may override them with narrower return types and wider access.
 */
package com.telvalia.webmeter.common.template.builder;

import com.telvalia.webmeter.common.basic.pour.PourSaveLogic;
import com.telvalia.webmeter.enums.business.InstructInputtorEnum;
import com.telvalia.webmeter.enums.business.InstructTypeEnum;

import org.json.JSONObject;

/**
 * 保存指令模板的生成器
 * <p>
 * 只有保存的数据会不同，所以封装识别成一个威力，只使用专有的没有统一通用处理的实体
 *
 * @see com.telvalia.webmeter.common.stereotype.Template
 */
public abstract class SaveInstructTemplateBuilder extends TemplateBuilder {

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
     * 需要处理的实体
     */
    private JSONObject entity;
    /**
     * 逻辑灌输者
     */
    private PourSaveLogic pourSaveLogic;

    /**
     * 一般构造
     *
     * @param userId 本次执行的用户
     * @param type   指令类型
     */
    protected SaveInstructTemplateBuilder(String userId, InstructTypeEnum type) {
        // These calls go through the overridable setters, so a subclass that overrides setUserId
        // and setType receives the values in its own fields instead of in this class's fields.
        setUserId(userId)
                .setType(type);
    }

    /**
     * 变化构造
     *
     * @param entity        需要保存的实体
     * @param type          指令类型
     * @param pourSaveLogic 逻辑灌输者
     */
    protected SaveInstructTemplateBuilder(JSONObject entity, InstructTypeEnum type, PourSaveLogic pourSaveLogic) {
        // JSONObject.get throws a JSONException if userid or alias is absent, and a JSON null
        // value becomes the text "null" through String.valueOf.
        this.setUserId(String.valueOf(entity.get("userid")))
                .setType(type)
                .setEntity(entity)
                .setPourSaveLogic(pourSaveLogic)
                .setAlias(String.valueOf(entity.get("alias")));
        // The save logic runs exactly once, here, and the JSONObject it returns is serialised with
        // toString() to become the content; a null return throws a NullPointerException on that
        // call.
        String content = pourSaveLogic.run(entity).toString();
        setContent(content);
    }


    /**
     * Protected, so only subclasses and these constructors change the values;
     * SaveBasicInstructTemplateBuilder widens them to public.
     */
    protected SaveInstructTemplateBuilder setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    protected SaveInstructTemplateBuilder setType(InstructTypeEnum type) {
        this.type = type;
        return this;
    }

    protected SaveInstructTemplateBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    protected SaveInstructTemplateBuilder setDataId(String dataId) {
        this.dataId = dataId;
        return this;
    }

    protected SaveInstructTemplateBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    protected SaveInstructTemplateBuilder setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    protected SaveInstructTemplateBuilder setInputtor(InstructInputtorEnum inputtor) {
        this.inputtor = inputtor;
        return this;
    }

    protected SaveInstructTemplateBuilder setModuleName(String moduleName) {
        this.moduleName = moduleName;
        return this;
    }

    /**
     * Public, unlike the other setters, so a caller can replace the entity or the save logic after
     * construction; content was computed in the constructor and is not recomputed.
     */
    public SaveInstructTemplateBuilder setEntity(JSONObject entity) {
        this.entity = entity;
        return this;
    }

    public SaveInstructTemplateBuilder setPourSaveLogic(PourSaveLogic pourSaveLogic) {
        this.pourSaveLogic = pourSaveLogic;
        return this;
    }

    /**
     * The SaveInstructTemplate constructor reads these getters, so a subclass that overrides them
     * decides what the template receives.
     */
    public String getUserId() {
        return userId;
    }

    public InstructTypeEnum getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getDataId() {
        return dataId;
    }

    public String getTitle() {
        return title;
    }

    public String getAlias() {
        return alias;
    }

    public InstructInputtorEnum getInputtor() {
        return inputtor;
    }

    public String getModuleName() {
        return moduleName;
    }

    public JSONObject getEntity() {
        return entity;
    }

    public PourSaveLogic getPourSaveLogic() {
        return pourSaveLogic;
    }
}
