/*
 * 替身（stand-in）：宿主平台的模块清单。平台本身不可获得，这里从类路径资源 modules.json
 * 读取 模块名 -> 模块属性（如 path）。
 */
package com.telvalia.module;

import com.af.plugins.JsonTools;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModuleMapper {

    private static final String MODULE_LIST = "modules.json";

    /**
     * @return 模块名称 -> 模块属性
     */
    public static Map<String, Map<String, String>> getMap() {
        JSONObject modules = JsonTools.readJsonFile(MODULE_LIST);
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        for (String name : modules.keySet()) {
            JSONObject attributes = modules.getJSONObject(name);
            Map<String, String> attributeMap = new LinkedHashMap<>();
            attributes.keySet().forEach(key -> attributeMap.put(key, attributes.getString(key)));
            map.put(name, attributeMap);
        }
        return map;
    }
}
