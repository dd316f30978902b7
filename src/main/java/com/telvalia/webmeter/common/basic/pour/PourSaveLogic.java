package com.telvalia.webmeter.common.basic.pour;

import org.json.JSONObject;

/**
 * 模板（保存指令）回调接口（逻辑灌输者）
 *
 * @see com.telvalia.webmeter.common.template.InstructTemplate
 */
public interface PourSaveLogic {

    /**
     * 针对于初始化的数据进行处理返回
     *
     * @param entity 用于处理得数据
     * @return 加工过后的数据
     */
    JSONObject run(JSONObject entity);
}
