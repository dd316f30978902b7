/*
 * Builds transaction ids and SHA-256 tokens, folds serviceId/serviceData arrays into one object,
 * and looks up alarm codes in a fixed table. Every member is static. The static block fills only
 * the alarm table, while getToken reads the key and merchant id from configuration on every call.
 */
package com.telvalia.webmeter.module.xianfeng;

import com.af.plugins.DateTools;
import com.telvalia.webmeter.tools.WebMeterInfo;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class XianFengSystemTools {

    /**
     * Maps an alarm code, written as four hex digits followed by H, to a pair holding a short name
     * and a longer description.
     */
    static final Map<String, java.util.AbstractMap.SimpleEntry<String, String>> ALARM_MAP = new HashMap<>(20);

    static {
        // ALARM_MAP is declared above this block, so it already exists when initAlarmMap fills it.
        initAlarmMap();
    }

    /**
     * 加载alarm的map对象
     */
    private static void initAlarmMap() {
        ALARM_MAP.put("0001H", new java.util.AbstractMap.SimpleEntry<>(
                "死表", "表具多天不⽤⽓，阀⻔⾃动关闭，可按键打开阀⻔"));
        ALARM_MAP.put("0003H", new java.util.AbstractMap.SimpleEntry<>(
                "外部检测到异常", "检测到表具可能发生泄漏、打开罩壳、表具倾斜，⾃动关闭阀⻔等情况"));
        ALARM_MAP.put("0004H", new java.util.AbstractMap.SimpleEntry<>(
                "电池失压", "电池出现失压，需及时更换电池"));
        ALARM_MAP.put("0006H", new java.util.AbstractMap.SimpleEntry<>(
                "流量超限", "表具流量超过最⼤设置值"));
        ALARM_MAP.put("0007H", new java.util.AbstractMap.SimpleEntry<>(
                "电池⽋压", "电池出现⽋压，需及时更换电池"));
        ALARM_MAP.put("0008H", new java.util.AbstractMap.SimpleEntry<>(
                "单管", "计量单元发⽣异常，⽆法正常记量，阀⻔⾃动关闭"));
        ALARM_MAP.put("0009H", new java.util.AbstractMap.SimpleEntry<>(
                "强磁⼲扰", "表具检测到外部有强磁⼲扰，阀⻔⾃动关闭"));
        ALARM_MAP.put("000AH", new java.util.AbstractMap.SimpleEntry<>(
                "断线", "计量线断开，影响电⼦部分记录，阀⻔⾃动关闭"));
        ALARM_MAP.put("000BH", new java.util.AbstractMap.SimpleEntry<>(
                "开阀失败", "开启阀⻔失败"));
        ALARM_MAP.put("000CH", new java.util.AbstractMap.SimpleEntry<>(
                "关阀失败", "关闭阀⻔失败"));
        ALARM_MAP.put("000DH", new java.util.AbstractMap.SimpleEntry<>(
                "存储器异常", "表具内部存储单位异常，⽆法正常记录数据"));
        ALARM_MAP.put("000EH", new java.util.AbstractMap.SimpleEntry<>(
                "晶振停振", "影响内部时钟精度"));
        ALARM_MAP.put("000FH", new java.util.AbstractMap.SimpleEntry<>(
                "⽋量", "表内剩余⼩于⽋量报警阈值"));
        ALARM_MAP.put("0010H", new java.util.AbstractMap.SimpleEntry<>(
                "开盖", "带有开盖报警功能的表具罩壳被打开"));
        ALARM_MAP.put("0011H", new java.util.AbstractMap.SimpleEntry<>(
                "透⽀", "表内剩余少于设置的透⽀阈值"));
        ALARM_MAP.put("0012H", new java.util.AbstractMap.SimpleEntry<>(
                "零额", "表内剩余⾦额⼩于等于零"));
        ALARM_MAP.put("0013H", new java.util.AbstractMap.SimpleEntry<>(
                "⼩流量", "检测到过⼩的⽤⽓流量"));
        ALARM_MAP.put("0014H", new java.util.AbstractMap.SimpleEntry<>(
                "温度异常", "流量计内部温度异常"));
        ALARM_MAP.put("0015H", new java.util.AbstractMap.SimpleEntry<>(
                "压⼒异常", "流量计内部压⼒异常"));
        ALARM_MAP.put("0016H", new java.util.AbstractMap.SimpleEntry<>(
                "计量异常", "计量单元发⽣问题"));
        ALARM_MAP.put("0017H", new java.util.AbstractMap.SimpleEntry<>(
                "⽆阀", "表具无阀⻔"));
        ALARM_MAP.put("0018H", new java.util.AbstractMap.SimpleEntry<>(
                "阀门异常", "阀⻔发⽣故障"));
        ALARM_MAP.put("1000H", new java.util.AbstractMap.SimpleEntry<>(
                "集中器低压", "集中器电源发⽣⽋压或失压"));
        ALARM_MAP.put("1001H", new java.util.AbstractMap.SimpleEntry<>(
                "集中器市电掉电", "市电供电的集中器市电突然断开"));
        ALARM_MAP.put("FFFFH", new java.util.AbstractMap.SimpleEntry<>(
                "未知事件", "未知事件"));
    }

    /**
     * 获取事务id
     *
     * @return 时务id
     */
    public static String getTransId() {
        Random random = new Random();
        //生成8位数的随机数
        int ran = 80000000 + random.nextInt(9999999);
        // Fourteen timestamp digits plus eight random digits give a 22-character id.
        return DateTools.getNow("yyyyMMddHHmmss") + ran;
    }

    /**
     * 获取token令牌
     *
     * @param transId 事务id
     * @return token令牌
     */
    public static String getToken(String transId) {
        // The module name is set before key and merchantId are read. Both are read again on each
        // call, so a configuration change affects the next token.
        WebMeterInfo.setModuleName("XianFengSystem");
        String key = WebMeterInfo.getString("key");
        String merchantId = WebMeterInfo.getString("merchantId");
        // A null key or merchantId is concatenated as the text null. The result is always 64
        // lowercase hex characters.
        return DigestUtils.sha256Hex(key + merchantId + transId);
    }

    /**
     * 将response中的数组，转换为serviceid：serviceData的对象形式
     *
     * @param array 原来的数组形式
     * @return map的文字串形式
     */
    public static JSONObject parseArray(JSONArray array) {
        JSONObject result = new JSONObject();
        // Each element must be a JSONObject holding serviceId and serviceData, or a cast or JSON
        // exception is thrown. If a serviceId repeats, the last element's data wins, and an empty
        // array gives an empty object.
        for (Object ele : array) {
            // 遍历数组，模拟map
            JSONObject eleObj = (JSONObject) ele;
            // 将元素的服务id作为key，服务数据作为value加入json对象
            result.put(eleObj.getString("serviceId"),
                    eleObj.getJSONObject("serviceData"));
        }
        return result;
    }

    /**
     * 获取告警的类型和名称
     *
     * @param type 预警类型
     * @return 预警内容
     */
    public static JSONObject getAlarmData(String type) {
        JSONObject result = new JSONObject();
        java.util.AbstractMap.SimpleEntry<String, String> value = ALARM_MAP.get(type);
        // A code missing from the table returns null rather than the FFFFH entry. Matching is
        // exact, so a differently cased code such as 0004h also returns null.
        if (value == null) {
            return null;
        }
        // 将对应的类型，加入结果中
        result.put(value.getKey(), value.getValue());
        return result;
    }
}
