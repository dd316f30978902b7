package com.telvalia.webmeter.common.basic.pour;

import com.telvalia.webmeter.common.entity.InstructEntity;
import com.telvalia.webmeter.enums.business.InstructStateEnum;

import org.json.JSONObject;

/**
 * 模板（执行指令）回调接口（调用者自定义）
 * <p>
 * 在标准的逻辑执行完成后被调用
 *
 * @see com.telvalia.webmeter.common.template.InstructTemplate
 */
public interface PourRunLogicCall {

    /**
     * 执行回调逻辑
     *
     * @param runState 指令执行后结果
     * @param entity   所指令实体类
     * @param message  指令执行时的消息
     */
    void call(InstructStateEnum runState, InstructEntity entity, JSONObject message);
}
