/*
 * Looks up the display name of an alarm item in a JSON mapping file that is loaded once, when the
 * class initialises.
 */
package com.telvalia.webmeter.service;

import com.af.plugins.JsonTools;

import org.json.JSONObject;

/**
 * 告警策略字段映射：按读数表名或通用映射名（meterCommonMap、deviceCommonMap）取告警项的名称
 */
public class DeviceAlarmStrategyHelper {

    /**
     * 字段映射配置文件路径
     */
    private static final String CONFIG_URL = "webmeter/alarmItemMaps.json";

    private static final JSONObject ITEM_MAPS = JsonTools.readJsonFile(CONFIG_URL);

    /**
     * 获取告警项名称
     *
     * @param mapName 读数表名或通用映射名
     * @param item    告警项字段
     * @return 告警项名称，未映射返回null
     */
    public static String getAlarmItem(String mapName, String item) {
        // optJSONObject and optString return null instead of throwing, so an unknown map name and
        // an unmapped field both give null.
        JSONObject itemMap = ITEM_MAPS.optJSONObject(mapName);
        return itemMap == null ? null : itemMap.optString(item, null);
    }
}
