/*
 * Checks each incoming monitoring reading against alarm strategies and keeps exception records in
 * step with the result. saveExceptionArray takes the strategy list loaded once from the classpath
 * JSON file and adds the per-alias strategies held under the IOT_SY Redis key. For each strategy
 * it compares one reading field, then either marks an open record as returned to normal, or
 * creates or updates a record through saveExceptionData and may post a notification. Record fields
 * and message text come from the strategy through getExceptionDataByStrategy and format, or from
 * the reading itself when no strategy is given. The device type picks the exception table and key
 * column for every query and save.
 */
package com.telvalia.webmeter.service;

import com.af.plugins.DateTools;
import com.af.plugins.JsonTools;
import com.af.plugins.RestTools;
import com.telvalia.entity.EntityServer;
import com.telvalia.redis.RedisUtil;
import com.telvalia.sql.SqlServer;
import com.telvalia.webmeter.enums.DeviceAlarmStrategyCompareTypeEnum;
import com.telvalia.webmeter.enums.DeviceAlarmStrategyLevelEnum;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 判断监控数据是否为异常数据
 */
@Component
@Transactional
public class AlarmStrategyService {

    /**
     * 默认异常记录通知类型
     */
    private static final String DEFAULT_MSG_TYPE = "物联网设备报警通知短信";
    /**
     * 默认异常记录信息模板字符串
     */
    private static final String DEFAULT_EXCEPTION_MSG_TEMPLATE = "设备上报的{监控项名称}达到{告警值}，{告警规则}阈值：{告警阈值}，触发{告警级别}，请及时关注！";
    /**
     * 异常记录配置文件路径
     */
    private static final String CONFIG_URL = "webmeter/mainExceptions.json";

    private static final Logger LOGGER = Logger.getLogger(AlarmStrategyService.class);

    /**
     * 加载抄表异常记录映射配置JSON文件
     */
    private static final JSONArray EXCEPTION_LIST;

    static {
        // The check runs once, during class initialization. A missing file throws here, so class
        // initialization fails and the class cannot be used at all.
        if (AlarmStrategyService.class.getClassLoader().getResource(CONFIG_URL) == null) {
            // split("/")[1] keeps only the file-name segment that follows the webmeter/ folder,
            // for the message.
            throw new RuntimeException("缺少抄表异常记录映射配置文件：" + CONFIG_URL.split("/")[1]);
        }
        // This array is shared by all calls and is only read through its text form in
        // saveExceptionArray, so the per-call additions never reach it.
        EXCEPTION_LIST = JsonTools.readJsonArrayFile(CONFIG_URL);
        LOGGER.debug("加载抄表异常记录映射配置文件完成");
    }

    /**
     * Runs the named queries that look up existing exception records.
     */
    @Autowired
    private SqlServer sqlServer;

    /**
     * Writes partial updates and inserts of exception rows.
     */
    @Autowired
    private EntityServer entityServer;

    /**
     * 判断是否属于异常记录
     *
     * @param deviceType 设备类型
     * @param tableName  读数表名
     * @param meterAlias 表别名
     * @param datas      采集数据
     * @return true：属于异常、false：不属于异常
     * @throws Exception sql异常
     */
    public boolean saveExceptionArray(String deviceType, String tableName, String meterAlias, JSONObject datas) throws Exception {
        // Re-parsing the text gives a fresh copy, so appending the Redis strategies below does not
        // make the shared static array grow on every call.
        JSONArray strategyArray = new JSONArray(EXCEPTION_LIST.toString());
        // 从redis的IOT_SY中获取按表别名配置的告警策略
        RedisUtil redisUtil = RedisUtil.getInstance();
        // The value is expected to be JSON text for an object keyed by meter alias, each key
        // holding an array of strategies. When the key or the alias is absent, only the file
        // strategies are used.
        Object strategyStr = redisUtil.get("IOT_SY");
        if (strategyStr != null) {
            JSONObject strategyObj = new JSONObject(strategyStr.toString());
            if (strategyObj.has(meterAlias)) {
                // putAll appends, so file strategies are evaluated before alias-specific ones.
                // This order matters because the loop returns on the first strategy that raises a
                // new alarm.
                strategyArray.putAll(strategyObj.getJSONArray(meterAlias));
            }
        }
        for (int i = 0; i < strategyArray.length(); i++) {
            JSONObject strategy = strategyArray.getJSONObject(i);
            if (strategy.has("f_alarm_item")) {
                String key = strategy.getString("f_alarm_item");
                // opt yields null when the reading lacks the item field, and the strategy is then
                // skipped without touching any history record.
                Object value = datas.opt(key);
                if (value != null) {
                    // get throws when f_alarm_value is missing, so every strategy that reaches
                    // this point needs it, including array and orWith ones.
                    String errorValue = strategy.get("f_alarm_value").toString();
                    boolean isException;
                    String compareType = strategy.optString("f_alarm_type", null);
                    // In array mode, f_alarm_values names other fields of the reading, and each
                    // named field's value serves in turn as the threshold. For example, with names
                    // ["a","b"], operator ">", reading 10, a=12 and b=8: 10>12 is false, then 10>8
                    // is true, so isException becomes true.
                    if (compareType != null && compareType.equals("array")) {
                        JSONArray alarmValues = strategy.getJSONArray("f_alarm_values");
                        isException = false;
                        boolean isArrayException;
                        for (int j = 0; j < alarmValues.length(); j++) {
                            // datas.get throws when a listed field is absent from the reading, and
                            // the exception leaves the method.
                            errorValue = datas.get(alarmValues.get(j).toString()).toString();
                            switch (strategy.getString("f_compare_type")) {
                                case "=":
                                    // The reading's text form is compared, so a numeric reading
                                    // matches its threshold text.
                                    isArrayException = value.toString().equals(errorValue);
                                    break;
                                case "!=":
                                    isArrayException = !value.toString().equals(errorValue);
                                    break;
                                case ">":
                                    // The numeric operators parse both sides as double, so a
                                    // non-numeric reading or threshold throws
                                    // NumberFormatException out of the method.
                                    isArrayException = Double.parseDouble(value.toString()) > Double.parseDouble(errorValue);
                                    break;
                                case ">=":
                                    isArrayException = Double.parseDouble(value.toString()) >= Double.parseDouble(errorValue);
                                    break;
                                case "<":
                                    isArrayException = Double.parseDouble(value.toString()) < Double.parseDouble(errorValue);
                                    break;
                                case "<=":
                                    isArrayException = Double.parseDouble(value.toString()) <= Double.parseDouble(errorValue);
                                    break;
                                default:
                                    // An operator that none of the cases recognise never counts as
                                    // an exception.
                                    isArrayException = false;
                            }
                            // The loop stops at the first threshold that matches, and later
                            // thresholds are not compared.
                            if (isArrayException) {
                                isException = isArrayException;
                                break;
                            }
                        }
                    } else {
                        switch (strategy.getString("f_compare_type")) {
                            // orWith fires only when the reading lies strictly between the minimum
                            // and maximum. With min 5 and max 10, a reading of 7 fires, while 5
                            // and 10 do not.
                            case "orWith":
                                double errValue = Double.parseDouble(value.toString());
                                double maxErrorValue = Double.parseDouble(strategy.get("f_max_alarm_value").toString());
                                double minErrorValue = Double.parseDouble(strategy.get("f_min_alarm_value").toString());
                                isException = errValue > minErrorValue && errValue < maxErrorValue;
                                break;
                            case "=":
                                // This compares text, so a reading of 1 and a threshold of 1.0
                                // count as different.
                                isException = value.toString().equals(errorValue);
                                break;
                            case "!=":
                                isException = !value.toString().equals(errorValue);
                                break;
                            case ">":
                                isException = Double.parseDouble(value.toString()) > Double.parseDouble(errorValue);
                                break;
                            case ">=":
                                isException = Double.parseDouble(value.toString()) >= Double.parseDouble(errorValue);
                                break;
                            case "<":
                                isException = Double.parseDouble(value.toString()) < Double.parseDouble(errorValue);
                                break;
                            case "<=":
                                isException = Double.parseDouble(value.toString()) <= Double.parseDouble(errorValue);
                                break;
                            default:
                                isException = false;
                        }
                    }

                    String exceptionTableName;
                    // deviceType must be non-null. Any value other than the meter type literal
                    // selects the device exception table.
                    if (deviceType.equals("物联网表")) {
                        exceptionTableName = "t_exception";
                    } else {
                        exceptionTableName = "t_iot_device_exception";
                    }
                    // The history lookup runs whether or not the reading is abnormal, because a
                    // normal result must still close an open record for the same item. Only the
                    // first returned row is used, in the order the getExceptionHistory query
                    // gives.
                    JSONArray historyExceptions = getHistoryExceptions(deviceType, tableName, strategy, datas);
                    int times;
                    if (historyExceptions.length() > 0) {
                        JSONObject historyException = historyExceptions.getJSONObject(0);
                        // A normal reading with an existing record closes that record and stores
                        // this reading's id as the data that ended it. datas.get("id") throws when
                        // the reading has no id.
                        if (!isException) {
                            // 异常恢复的处理
                            updateExceptionReturnToNormal(datas.get("id").toString(), historyException.get("id").toString(), exceptionTableName);
                            continue;
                        }
                        // The count continues from the stored f_times, or from 1 when that field
                        // is absent. A new record starts from 0, so the increment below gives 1.
                        times = historyException.optInt("f_times", 1);
                    } else {
                        if (!isException) {
                            continue;
                        }
                        times = 0;
                    }
                    times++;
                    // A record enters alarm state 1 once the count reaches f_alarm_times, which
                    // defaults to 1; until then it is saved with state 0. With f_alarm_times 3,
                    // the hits give times 1 and 2 with state 0, and times 3 with state 1.
                    int strategyTimes = strategy.optInt("f_alarm_times", 1);
                    int alarmState;
                    if (times >= strategyTimes) {
                        alarmState = 1;
                    } else {
                        alarmState = 0;
                    }
                    // Passing the rows already fetched makes saveExceptionData update that same
                    // first row instead of querying again.
                    JSONObject exceptionData = saveExceptionData(historyExceptions, times, deviceType, tableName, meterAlias, datas, strategy, value.toString(), alarmState);
                    // Returns early only when a record enters alarm state: a brand-new record, or an
                    // existing one whose occurrences have just reached f_alarm_times; an update of a
                    // record already in alarm lets the loop continue to the remaining strategies.
                    if (alarmState == 1 && (exceptionData.opt("type").equals("add") || times == strategyTimes)) {
                        // 消息推送
                        int pushType = strategy.optInt("f_push_type", -1);
                        // A push is attempted only for push type 0 when both push parameters and
                        // recipients are configured. f_push_params is JSON object text whose
                        // templateId picks the template, and f_alarm_persons is JSON array text of
                        // recipients.
                        if (pushType == 0 && strategy.has("f_push_params") && strategy.has("f_alarm_persons")) {
                            // Any failure in building or posting the message, including a missing
                            // f_push_url, is only logged, and the method still returns true.
                            try {
                                JSONObject params = new JSONObject();
                                JSONObject extraParams = new JSONObject(strategy.getString("f_push_params"));
                                params.put("f_templateid", extraParams.get("templateId"));
                                // This links the message to the exception row. For an update it is
                                // the id of the history row.
                                params.put("f_businessid", exceptionData.get("id"));
                                params.put("f_send_type", DEFAULT_MSG_TYPE);
                                params.put("f_orgid", exceptionData.opt("f_orgid"));
                                params.put("f_orgname", exceptionData.opt("f_orgname"));
                                params.put("f_userinfo_id", exceptionData.opt("f_userinfo_id"));
                                params.put("f_iot_device_no", exceptionData.opt("f_iot_device_no"));
                                params.put("users", new JSONArray(strategy.getString("f_alarm_persons")));
                                params.put("f_content", exceptionData.get("f_error_msg"));
                                RestTools.post(strategy.getString("f_push_url"), params);
                            } catch (Exception e) {
                                LOGGER.error("推送告警失败，原因:", e);
                            }
                        }
                        // true reports that this reading has just raised an alarm.
                        return true;
                    }
                }
            }
        }
        // When no strategy raised a new alarm, the result is still true if the device has any
        // record that the getExceptionInAlarmHistory query finds.
        return hasHistoryInAlarmExceptions(deviceType, datas);
    }

    /**
     * 异常恢复的修改状态的处理
     *
     * @param alarmDataId           产生告警的数据ID（在监控数据报表中能找到对应的历史数据）
     * @param id                    告警信息ID（在异常记录报表中能找到对应的历史数据）
     * @param exceptionTableName    告警信息表名，如果是物联网表，为t_exception，如果是物联网设备，为t_iot_device_exception
     * @throws Exception sql异常
     */
    public void updateExceptionReturnToNormal(String alarmDataId, String id, String exceptionTableName) throws Exception {
        JSONObject updateEntity = new JSONObject();
        // State 2 is the value this class writes when an alarm ends, beside 0 (still counting) and
        // 1 (in alarm) set by saveExceptionArray.
        updateEntity.put("f_alarm_state", "2");
        updateEntity.put("f_eliminate_alarm_date", DateTools.getNow2());
        updateEntity.put("f_eliminate_alarm_data_id", alarmDataId);
        updateEntity.put("id", id);
        // Only the fields set above are sent, keyed by the record id.
        entityServer.partialSave(exceptionTableName, updateEntity);
    }

    /**
     * 异常恢复的修改状态的处理
     *
     * @param id                    告警信息ID（在异常记录报表中能找到对应的历史数据）
     * @param exceptionTableName    告警信息表名，如果是物联网表，为t_exception，如果是物联网设备，为t_iot_device_exception
     * @throws Exception sql异常
     */
    public void updateExceptionReturnToNormal(String id, String exceptionTableName) throws Exception {
        // org.json drops a key that is put with a null value, so the update object here carries no
        // f_eliminate_alarm_data_id field.
        updateExceptionReturnToNormal(null, id, exceptionTableName);
    }

    /**
     * 根据uploadData数据设置异常记录属性
     *
     * @param param 告警信息属性
     * @param datas 原始数据
     * @return param 告警信息属性
     */
    private JSONObject getExceptionDataByUploadData(JSONObject param, JSONObject datas) {
        // 告警级别只允许1、2、3或警告，其余按1处理
        String f_error_level = datas.get("f_error_level").toString();
        if (!f_error_level.equals("1") && !f_error_level.equals("2") && !f_error_level.equals("3") && !f_error_level.equals("警告")) {
            f_error_level = "1";
        }
        // Records built from the upload always store f_alarm_times as 1. In the update path, param
        // is the history row itself, so these fields are written onto that row object.
        param.put("f_alarm_times", "1");
        param.put("f_error_level", f_error_level);
        param.put("f_error_type", datas.get("f_error_type"));
        // getString throws when the reading has no f_error_msg or holds a non-string value. The
        // same goes for get on f_error_level and f_error_type.
        String msg = datas.getString("f_error_msg");
        param.put("f_error_msg", msg);
        return param;
    }

    /**
     * 根据告警策略和监控数据设置告警信息属性
     *
     * @param commonMapName         字段配置名称，如果是物联网表，为meterCommonMap，如果是物联网设备，为deviceCommonMap
     * @param tableName             读数表名
     * @param errorValue            告警数据
     * @param datas                 原始数据
     * @param strategy              告警策略
     * @return param 告警信息属性
     */
    private JSONObject getExceptionDataByStrategy(String commonMapName, String tableName, String errorValue, JSONObject datas, JSONObject strategy) {
        JSONObject param = new JSONObject();
        // When the strategy has no id, opt gives null, and the key is dropped instead of being
        // stored.
        param.put("f_strategy_id", strategy.opt("id"));

        // The resolved item name serves as the stored error type, as the history lookup key, and
        // as the item placeholder in the message.
        String alarmItem = getAlarmItem(commonMapName, tableName, strategy);
        param.put("f_error_type", alarmItem);
        // The operator code is mapped to its label, which is both stored and placed in the rule
        // placeholder.
        String compareTypeStr = DeviceAlarmStrategyCompareTypeEnum.toType(strategy.get("f_compare_type").toString()).getLabel();
        param.put("f_compare_type", compareTypeStr);
        String alarmValue = strategy.opt("f_alarm_value").toString();
        param.put("f_alarm_value", alarmValue);
        param.put("f_alarm_times", strategy.opt("f_alarm_times"));
        String levelStr = strategy.get("f_alarm_level").toString();
        // A level the enum does not know is shown as its raw text in the message. The stored
        // f_error_level is always the raw value.
        DeviceAlarmStrategyLevelEnum deviceAlarmStrategyLevelEnum = DeviceAlarmStrategyLevelEnum.toType(levelStr);
        String strategyLevel;
        if (deviceAlarmStrategyLevelEnum != null) {
            strategyLevel = deviceAlarmStrategyLevelEnum.getLabel();
        } else {
            strategyLevel = levelStr;
        }
        param.put("f_error_level", levelStr);

        // The five entries match the five placeholders of the default template. For example, item
        // label "temperature", reading 80, rule ">", threshold 75 and level "1" fill that sentence
        // with those values.
        Map<String, String> paramsMap = new HashMap<>(5);
        paramsMap.put("监控项名称", alarmItem);
        paramsMap.put("告警值", errorValue);
        paramsMap.put("告警规则", compareTypeStr);
        paramsMap.put("告警阈值", alarmValue);
        paramsMap.put("告警级别", strategyLevel);
        // Optional list of reading-field names that a custom f_alarm_msg template may reference as
        // {fieldName}.
        JSONArray variableArray = strategy.optJSONArray("f_alarm_variable");
        // Placeholders are replaced literally.
        String msg = format(strategy.optString("f_alarm_msg", DEFAULT_EXCEPTION_MSG_TEMPLATE), paramsMap, datas, variableArray);
        param.put("f_error_msg", msg);
        return param;
    }

    /**
     * 获取告警项
     *
     * @param commonMapName         字段配置名称，如果是物联网表，为meterCommonMap，如果是物联网设备，为deviceCommonMap
     * @param tableName             读数表名
     * @param strategy              告警策略
     * @return alarmItem 告警项值
     */
    private String getAlarmItem(String commonMapName, String tableName, JSONObject strategy) {
        // get throws when the strategy has no f_alarm_item.
        String alarmItemValue = strategy.get("f_alarm_item").toString();
        String alarmItem = null;
        if (tableName != null) {
            // The lookup under the reading table comes first. The mapping named by commonMapName
            // is used when tableName is null or has no entry, and the result can still be null.
            alarmItem = DeviceAlarmStrategyHelper.getAlarmItem(tableName, alarmItemValue);
        }
        if (alarmItem == null) {
            alarmItem = DeviceAlarmStrategyHelper.getAlarmItem(commonMapName, alarmItemValue);
        }
        return alarmItem;
    }

    /**
     * 判断是否有异常记录
     *
     * @param deviceType            设备类型
     * @param datas                 原始数据
     * @return true：有 false:没有
     * @throws Exception sql异常
     */
    private boolean hasHistoryInAlarmExceptions(String deviceType, JSONObject datas) throws Exception {
        // The meter type keys records by meter number, and every other type keys them by device
        // id. Any change here must stay aligned with getHistoryExceptions and saveExceptionData.
        String exceptionTableName;
        String columnName;
        if (deviceType.equals("物联网表")) {
            exceptionTableName = "t_exception";
            columnName = "f_meternumber";
        } else {
            exceptionTableName = "t_iot_device_exception";
            columnName = "f_iot_device_id";
        }
        // Table and column names are passed as parameters of the named query, so they must be one
        // of the fixed pairs chosen above. datas.get throws when the reading lacks that column.
        JSONArray historyExceptions = sqlServer.query("getExceptionInAlarmHistory",
                new JSONObject()
                        .put("exceptionTableName", exceptionTableName)
                        .put("columnName", columnName)
                        .put("columnNameValue", datas.get(columnName))
        );
        // Any matching row counts, whatever the item.
        return historyExceptions.length() > 0;
    }

    /**
     * 获取当前设备之前产生的异常记录
     *
     * @param deviceType            设备类型
     * @param tableName             读数表名
     * @param strategy              告警策略
     * @param datas                 原始数据
     * @return historyExceptions 异常记录属性
     * @throws Exception sql异常
     */
    private JSONArray getHistoryExceptions(String deviceType, String tableName, JSONObject strategy, JSONObject datas) throws Exception {
        String exceptionTableName;
        String columnName;
        String commonMapName;
        if (deviceType.equals("物联网表")) {
            exceptionTableName = "t_exception";
            columnName = "f_meternumber";
            commonMapName = "meterCommonMap";
        } else {
            exceptionTableName = "t_iot_device_exception";
            columnName = "f_iot_device_id";
            commonMapName = "deviceCommonMap";
        }
        String alarmItem;
        // With no strategy, the reading's own f_error_type is the item key, matching the type
        // stored by getExceptionDataByUploadData.
        if (strategy != null) {
            alarmItem = getAlarmItem(commonMapName, tableName, strategy);
        } else {
            alarmItem = datas.getString("f_error_type");
        }
        return sqlServer.query("getExceptionHistory",
                new JSONObject()
                        .put("exceptionTableName", exceptionTableName)
                        .put("columnName", columnName)
                        .put("columnNameValue", datas.get(columnName))
                        .put("errorTypeValue", alarmItem));
    }

    /**
     * 保存异常记录
     *
     * @param deviceType            设备类型
     * @param tableName             读数表名
     * @param meterAlias            表别名
     * @param datas                 原始数据
     * @param strategy              告警策略
     * @param alarmItemValue        告警数据
     * @param alarmState            告警状态
     * @return JSONObject 异常记录属性
     * @throws Exception sql异常
     */
    public JSONObject saveExceptionData(String deviceType, String tableName, String meterAlias, JSONObject datas, JSONObject strategy, String alarmItemValue, Integer alarmState) throws Exception {
        // This overload looks up history itself, and a new record starts with times 1.
        return saveExceptionData(null, null, deviceType, tableName, meterAlias, datas, strategy, alarmItemValue, alarmState);
    }

    /**
     * 保存异常记录，已有历史异常时更新，否则新增
     *
     * @param historyExceptions     历史异常数据
     * @param times                 次数
     * @param deviceType            设备类型
     * @param tableName             读数表名
     * @param meterAlias            表别名
     * @param datas                 原始数据
     * @param strategy              告警策略
     * @param alarmItemValue        告警数据
     * @param alarmState            告警状态
     * @return JSONObject 异常记录属性
     * @throws Exception sql异常
     */
    public JSONObject saveExceptionData(JSONArray historyExceptions, Integer times, String deviceType, String tableName, String meterAlias, JSONObject datas, JSONObject strategy, String alarmItemValue, Integer alarmState) throws Exception {
        // Callers that already hold the rows pass them in to avoid a second query.
        if (historyExceptions == null) {
            historyExceptions = getHistoryExceptions(deviceType, tableName, strategy, datas);
        }
        if (times == null) {
            times = 1;
        }
        String commonMapName;
        String exceptionTableName;
        if (deviceType.equals("物联网表")) {
            commonMapName = "meterCommonMap";
            exceptionTableName = "t_exception";
        } else {
            commonMapName = "deviceCommonMap";
            exceptionTableName = "t_iot_device_exception";
        }
        // An existing row is updated in place rather than a second record being created for the
        // same device and item.
        if (historyExceptions.length() > 0) {
            JSONObject exceptionData = historyExceptions.getJSONObject(0);
            JSONObject updateEntity;
            if (strategy != null) {
                // A fresh object is built with the strategy's fields and message, so only those
                // fields and the counters below are written.
                updateEntity = getExceptionDataByStrategy(commonMapName, tableName, alarmItemValue, datas, strategy);
            } else {
                // Without a strategy, the history row itself is changed and sent back, which
                // resubmits its other stored fields as well.
                updateEntity = getExceptionDataByUploadData(exceptionData, datas);
            }
            updateEntity.put("f_times", times);
            updateEntity.put("f_alarm_state", alarmState);
            updateEntity.put("f_last_alarm_date", DateTools.getNow2());
            updateEntity.put("id", exceptionData.get("id"));
            // The returned object is the history row, not updateEntity. Only the type key is added
            // to it, and callers read its id.
            entityServer.partialSave(exceptionTableName, updateEntity);
            exceptionData.put("type", "update");
            return exceptionData;
        } else {
            JSONObject param = new JSONObject();
            if (deviceType.equals("物联网表")) {
                param.put("f_user_id", datas.opt("f_user_id"));
                param.put("f_userfiles_id", datas.opt("f_userfiles_id"));
                param.put("f_meternumber", datas.opt("f_meternumber"));
                // New meter records are tagged with a fixed device-type text.
                param.put("f_device_type", "物联网燃气表");
            } else {
                param.put("f_iot_device_id", datas.opt("f_iot_device_id"));
                // A fixed placeholder text is stored when the reading has no device number.
                param.put("f_iot_device_no", datas.optString("f_iot_device_no", "无设备号"));
            }
            param.put("f_userinfo_id", datas.opt("f_userinfo_id"));
            param.put("f_alias", meterAlias);
            // data_id points at the reading that opened this record.
            param.put("data_id", datas.opt("id"));
            param.put("f_read_table_name", tableName);
            //获取异常数据
            param.put("f_alarm_real_value", alarmItemValue);
            if (strategy != null) {
                // The strategy-derived fields, including f_error_type, thresholds and message, are
                // added to the identity and organisation fields set above.
                JsonTools.addJSON(param, getExceptionDataByStrategy(commonMapName, tableName, alarmItemValue, datas, strategy));
            } else {
                param = getExceptionDataByUploadData(param, datas);
            }
            param.put("f_alarm_state", alarmState);
            // times is 1 when called through the short overload, and 1 or more from
            // saveExceptionArray.
            param.put("f_times", times);
            param.put("f_is_read", 0);
            param.put("f_filiale", datas.opt("f_filiale"));
            param.put("f_filialeids", datas.opt("f_filialeids"));
            param.put("f_filialeid", datas.opt("f_filialeid"));
            param.put("f_outlets", datas.opt("f_outlets"));
            param.put("f_orgstr", datas.opt("f_orgstr"));
            param.put("f_orgid", datas.opt("f_orgid"));
            param.put("f_depid", datas.opt("f_depid"));
            param.put("f_orgname", datas.opt("f_orgname"));
            param.put("f_depname", datas.opt("f_depname"));
            param.put("f_error_notes", datas.opt("f_error_notes"));
            // The save result is parsed as JSON text, and its integer id is stored so callers can
            // reference the new row. For example, the push uses it as the business id.
            param.put("id", new JSONObject(entityServer.partialSave(exceptionTableName, param)).getInt("id"));
            // type tells saveExceptionArray that this call created the record, which together with
            // state 1 triggers the push.
            param.put("type", "add");
            return param;
        }
    }

    /**
     * 字符串模板变量替换
     *
     * @param template          字符串模板
     * @param paramsMap 参数key映射
     * @param params            参数
     * @param paramNameArray    参数名称数组
     * @return message 替换完成的字符串
     */
    private String format(String template, Map<String, String> paramsMap, JSONObject params, JSONArray paramNameArray) {
        // Fixed placeholders are filled first, then each listed reading field. For a template
        // "Device {f_iot_device_no} high" with list ["f_iot_device_no"], a reading holding D7
        // gives "Device D7 high", and a reading without it gives "Device null high". Placeholders
        // that appear in neither source stay in the text unchanged.
        String message = template;
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            // String.valueOf turns a null entry, such as an unresolved item name, into the text
            // null.
            message = message.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        // A strategy without f_alarm_variable leaves the reading-field placeholders untouched.
        if (paramNameArray != null) {
            for (Object key : paramNameArray) {
                message = message.replace("{" + key + "}", params.optString(key.toString(), "null"));
            }
        }
        return message;
    }

}
