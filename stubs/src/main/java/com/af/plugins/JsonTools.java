/*
 * 替身（stand-in）：宿主平台 com.af.plugins 的 JSON 工具，只含模块调用的成员。
 */
package com.af.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.StreamUtils;

public class JsonTools {

    /**
     * 读取类路径下的JSON对象文件
     */
    public static JSONObject readJsonFile(String path) {
        return new JSONObject(readResource(path));
    }

    /**
     * 读取类路径下的JSON数组文件
     */
    public static JSONArray readJsonArrayFile(String path) {
        return new JSONArray(readResource(path));
    }

    public static JSONArray parseArray(String text) {
        return new JSONArray(text);
    }

    public static JSONObject convertToJson(String text) {
        return new JSONObject(text);
    }

    /**
     * 把 source 的每个键值放入 target
     */
    public static JSONObject addJSON(JSONObject target, JSONObject source) {
        source.keySet().forEach(key -> target.put(key, source.get(key)));
        return target;
    }

    public static HashMap<String, Object> toHashMap(JSONObject object) {
        return new HashMap<>(object.toMap());
    }

    private static String readResource(String path) {
        try (InputStream in = JsonTools.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("类路径下没有文件：" + path);
            }
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("读取文件失败：" + path, e);
        }
    }
}
