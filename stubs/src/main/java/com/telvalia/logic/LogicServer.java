/*
 * 替身（stand-in）：宿主平台的逻辑引擎。平台的逻辑文件不可获得，这里只按名称运行宿主注册的逻辑；
 * 未注册的名称抛出异常。
 */
package com.telvalia.logic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONObject;

public class LogicServer {

    private final Map<String, Function<JSONObject, Object>> logics = new ConcurrentHashMap<>();

    /**
     * 宿主按名称注册逻辑
     */
    public void register(String name, Function<JSONObject, Object> logic) {
        logics.put(name, logic);
    }

    /**
     * 运行名为 name 的逻辑
     */
    public Object run(String name, JSONObject params) {
        Function<JSONObject, Object> logic = logics.get(name);
        if (logic == null) {
            throw new IllegalArgumentException("未注册的逻辑：" + name);
        }
        return logic.apply(params);
    }
}
