/*
 * Runs configured business flows per module. At construction it reads up to four JSON arrays per
 * module from the classpath into static maps keyed by module name: one save list and three tiered
 * send lists. Each doSave/doSend method walks one map, selects the module on the current thread
 * through WebMeterInfo, reads its meterBrandName, and passes every flow object to doBusiness. A
 * flow either runs its logic once or, when it carries sqlData, fetches rows over HTTP or through
 * SqlService and runs the logic once per row. Exceptions from LogicServer.run are logged and do
 * not stop later rows or flows.
 */
package com.telvalia.webmeter.timer;

import com.af.plugins.CommonTools;
import com.af.plugins.JsonTools;
import com.af.plugins.RestTools;
import com.telvalia.logic.LogicServer;
import com.telvalia.module.ModuleMapper;
import com.telvalia.rs.SqlService;
import com.telvalia.webmeter.enums.RestCodeEnum;
import com.telvalia.webmeter.enums.SaleVersionEnum;
import com.telvalia.webmeter.exception.WebmeterException;
import com.telvalia.webmeter.tools.WebMeterInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 物联网表服务结算指令任务处理
 */
@Component
public class WebMeterTimer {
    private static final Logger LOGGER = Logger.getLogger(WebMeterTimer.class);

    @Autowired
    private SqlService sqlService;

    /**
     * LogicServer
     */
    @Autowired
    private LogicServer logicServer;

    /**
     * 保存业务流程列表
     */
    private static final Map<String, JSONArray> SAVE_BUSINESS_LIST = new HashMap<>(3);
    /**
     * 保存业务流程List参数配置文件路径
     */
    private static final String SAVE_BUSINESS_LIST_PATH = "saveBusiness.json";

    /**
     * 发送业务流程列表
     */
    private static final Map<String, JSONArray> SEND_BUSINESS_LIST = new HashMap<>(3);
    /**
     * 发送业务流程List参数配置文件路径
     */
    private static final String SEND_BUSINESS_LIST_PATH = "sendBusiness.json";
    /**
     * 发送业务流程列表2
     */
    private static final Map<String, JSONArray> SEND_BUSINESS_LIST_2 = new HashMap<>(3);
    /**
     * 发送业务流程List参数配置文件路径2
     */
    private static final String SEND_BUSINESS_LIST_PATH_2 = "sendBusiness2.json";
    /**
     * 发送业务流程列表3
     */
    private static final Map<String, JSONArray> SEND_BUSINESS_LIST_3 = new HashMap<>(3);
    /**
     * 发送业务流程List参数配置文件路径3
     */
    private static final String SEND_BUSINESS_LIST_PATH_3 = "sendBusiness3.json";

    /**
     * Each construction runs load, which re-reads the files into the static maps shared by all
     * instances, replacing entries per module.
     */
    public WebMeterTimer() {
        load();
    }

    private void load() {
        //读取模块-参数Map，获取模块名称
        Map<String, Map<String, String>> map = ModuleMapper.getMap();
        for (String moduleName : map.keySet()) {
            String modulePath = map.get(moduleName).get("path");
            // Worked example: module m with path p reads p/m/saveBusiness.json, and with no path
            // it reads m/saveBusiness.json.
            if (modulePath == null) {
                modulePath = "";
            } else {
                modulePath = modulePath + "/";
            }

            //拼接文件名，该模块下的业务流程配置文件的路径
            String saveBusinessListPath = modulePath + moduleName + "/" + SAVE_BUSINESS_LIST_PATH;
            String sendBusinessListPath = modulePath + moduleName + "/" + SEND_BUSINESS_LIST_PATH;
            String sendBusinessListPath2 = modulePath + moduleName + "/" + SEND_BUSINESS_LIST_PATH_2;
            String sendBusinessListPath3 = modulePath + moduleName + "/" + SEND_BUSINESS_LIST_PATH_3;

            //读取保存业务流程文件，放入Map，key为模块名称，value为对应配置文件
            if (WebMeterTimer.class.getClassLoader().getResource(saveBusinessListPath) != null) {
                JSONArray business = JsonTools.readJsonArrayFile(saveBusinessListPath);
                SAVE_BUSINESS_LIST.put(moduleName, business);
            }
            //读取发送业务流程文件，放入Map，key为模块名称，value为对应配置文件
            if (WebMeterTimer.class.getClassLoader().getResource(sendBusinessListPath) != null) {
                JSONArray business = JsonTools.readJsonArrayFile(sendBusinessListPath);
                SEND_BUSINESS_LIST.put(moduleName, business);
                //读取发送业务流程文件2，放入Map，key为模块名称，value为对应配置文件
                if (WebMeterTimer.class.getClassLoader().getResource(sendBusinessListPath2) != null) {
                    // Tiers nest: sendBusiness2.json is read only when sendBusiness.json exists
                    // for the module, and sendBusiness3.json only when the second file exists too.
                    JSONArray business2 = JsonTools.readJsonArrayFile(sendBusinessListPath2);
                    SEND_BUSINESS_LIST_2.put(moduleName, business2);
                    //读取发送业务流程文件3，放入Map，key为模块名称，value为对应配置文件
                    if (WebMeterTimer.class.getClassLoader().getResource(sendBusinessListPath3) != null) {
                        JSONArray business3 = JsonTools.readJsonArrayFile(sendBusinessListPath3);
                        SEND_BUSINESS_LIST_3.put(moduleName, business3);
                    }
                }
            }
        }
    }

    /**
     * 获取到一个业务流程对象，进行执行
     *
     * @param moduleName 模块名称
     * @param alias      表厂家
     * @param type       保存/发送类型（描述）
     * @param business   一个业务对象
     */
    @SuppressWarnings("all")
    void doBusiness(String moduleName, String alias, String type, JSONObject business) {
        // The flow needs name and logicName strings and a data object, and org.json getters throw
        // JSONException when any is absent. data is the object stored in the loaded configuration,
        // so moduleName and object written into it remain there between runs.
        String businessName = business.getString("name");
        String logicName = business.getString("logicName");
        //指令封装对象
        JSONObject data = business.getJSONObject("data");
        //添加模块名称
        data.put("moduleName", moduleName);
        LOGGER.info("======模块：【" + moduleName + "】开始" + type + "【" + businessName + "】指令业务流程======");
        //判断当前业务流程是否含有SQL参数
        boolean isRunSql = business.has("sqlData");
        //根据业务是否含有SQL，进行执行
        if (isRunSql) {
            //获取到sqlData对象，进行解析与请求
            JSONObject sqlData = business.getJSONObject("sqlData");
            //解析sqlData对象，获取sql查询结果的数组对象
            JSONArray resultArray = getSqlResult(sqlData, alias);

            //查询结果为空，则跳过本业务流程
            if (resultArray != null) {
                //根据集合数量，循环调用逻辑，每次调用时，往data的object里加入当前循环数据，让逻辑处理每一条数据
                resultArray.forEach(item -> {
                    // The same data object is reused, with object overwritten for each row.
                    // Because runLogic is synchronous, each call sees only its own row. A null
                    // result from getSqlResult (request or parse failure, or no sqlName) skips the
                    // logic entirely for this flow.
                    data.put("object", item);
                    runLogic(logicName, data);
                });
            }
        } else {
            // Flows without sqlData run their logic exactly once with the configured data.
            runLogic(logicName, data);
        }
        LOGGER.info("======模块：【" + moduleName + "】" + type + "【" + businessName + "】指令业务流程结束======");
    }

    /**
     * 根据业务-sqlData的配置，进行接口请求或sqlService.txExecute调用
     *
     * @param sqlData sqlData配置参数
     * @param alias   厂家
     * @return 请求接口或sqlService.txExecute的结果
     */
    private JSONArray getSqlResult(JSONObject sqlData, String alias) {
        // Only the presence of isWeb matters, not its value. The web branch requires sqlUrl,
        // sqlParams and restType.
        if (sqlData.has("isWeb")) {
            //调用接口方式获取
            String sqlUrl = sqlData.getString("sqlUrl");
            JSONObject sqlParams = sqlData.getJSONObject("sqlParams");
            String restType = sqlData.getString("restType");
            String result = "";
            try {
                // Any restType other than the GET code is sent as POST.
                if (restType.equals(RestCodeEnum.GET.getValue())) {
                    result = RestTools.get(sqlUrl, sqlParams);
                } else {
                    result = RestTools.post(sqlUrl, sqlParams);
                }
                return JsonTools.parseArray(result);
            } catch (JSONException e) {
                // A response that does not parse as a JSON array lands here, and result holds the
                // raw response text for the log.
                LOGGER.error("请求业务所需SQL的网络资源时，没有获取到预期值。返回值：" + result);
                return null;
            } catch (Exception e) {
                LOGGER.error("出现异常：", e);
                return null;
            }
        } else {
            //调用sqlService的方式获取数据
            //1、获取当前营收公司版本
            SaleVersionEnum saleVersionEnum;
            try {
                // A missing sales version is not an error here; it only skips the version-specific
                // selection below.
                saleVersionEnum = WebMeterInfo.getSaleNameEnum();
            } catch (WebmeterException e) {
                saleVersionEnum = null;
            }
            //2、判断营收版本，决定sqlData
            if (saleVersionEnum != null) {
                //2.1、本业务流程配置营收公司，需根据当前版本进行判断使用哪个sqlData
                //获取正则表达式组
                Set<String> regExSet = sqlData.keySet();
                // Each top-level key of sqlData is tried, in keySet iteration order, as a
                // case-insensitive regular expression searched anywhere in the version value. The
                // first match replaces sqlData with the object under that key. With no match,
                // sqlData is used as configured.
                out:
                for (String versionRegEx : regExSet) {
                    //创建 Pattern 对象
                    Pattern pattern = Pattern.compile(versionRegEx, Pattern.CASE_INSENSITIVE);
                    //现在创建 matcher 对象
                    Matcher matcher = pattern.matcher(saleVersionEnum.getValue());
                    if (matcher.find()) {
                        sqlData = sqlData.getJSONObject(versionRegEx);
                        break out;
                    }
                }
            }
            //2.2、对sqlData进行处理
            if (sqlData.has("sqlName")) {
                // Without sqlName nothing is queried and null is returned, which skips the flow.
                // An example is a version-keyed sqlData when no version is set.
                String sqlName = sqlData.getString("sqlName");
                JSONObject sqlParams = sqlData.getJSONObject("sqlParams");

                //替换sqlParams里的变量参数，放入实际值
                if (!sqlParams.isEmpty()) {
                    for (String paramKey : sqlParams.keySet()) {
                        // Each parameter value is passed through CommonTools.parametricStr with
                        // the current module's settings map, so setModuleName must already have
                        // run on this thread. The result is written back into the configuration
                        // object.
                        String value = CommonTools.parametricStr(sqlParams.getString(paramKey),
                                WebMeterInfo.getMap());
                        sqlParams.put(paramKey, value);
                    }
                }
                // Set after substitution, so a configured f_meter_brand is replaced by the
                // module's meterBrandName.
                sqlParams.put("f_meter_brand", alias);

                //分页每页大小，默认500
                int pageSize = 500;
                // 判断是否有sql语句的分页参数
                boolean isHasPageSize = sqlData.has("pageSize");
                if (isHasPageSize) {
                    pageSize = sqlData.getInt("pageSize");
                }
                try {
                    JSONObject params = new JSONObject();
                    params.put("data", sqlParams);

                    // Only page 1 is requested, with a page size of 500 unless pageSize is
                    // configured.
                    return new JSONArray(sqlService.txExecute(sqlName, 1, pageSize, params.toString()));
                } catch (Exception e) {
                    LOGGER.error("出现异常：", e);
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * 执行逻辑，出现异常时只记录日志
     */
    private void runLogic(String logicName, JSONObject data) {
        try {
            logicServer.run(logicName, data);
        } catch (Exception e) {
            LOGGER.error("【" + logicName + "】出现异常：", e);
        }
    }

    public void doSaveBusiness() {
        // setModuleName throws for a module without loaded settings, which ends the loop for all
        // remaining modules.
        for (Map.Entry<String, JSONArray> entry : SAVE_BUSINESS_LIST.entrySet()) {
            String moduleName = entry.getKey();
            WebMeterInfo.setModuleName(moduleName);
            // If meterBrandName is absent, alias is null and is still passed on to each flow.
            String alias = WebMeterInfo.getString("meterBrandName");
            entry.getValue().forEach(item -> doBusiness(moduleName, alias, "保存", (JSONObject) item));
        }
    }

    public void doSendBusiness() {
        // Same steps as doSaveBusiness over the first-tier send map; the type label only changes
        // the log text.
        for (Map.Entry<String, JSONArray> entry : SEND_BUSINESS_LIST.entrySet()) {
            String moduleName = entry.getKey();
            WebMeterInfo.setModuleName(moduleName);
            String alias = WebMeterInfo.getString("meterBrandName");
            entry.getValue().forEach(item -> doBusiness(moduleName, alias, "发送", (JSONObject) item));
        }
    }

    /**
     * 发送业务流程2
     */
    public void doSendBusiness2() {
        // Second-tier flows exist only for modules that also have first-tier ones, because of how
        // load nests the reads.
        for (Map.Entry<String, JSONArray> entry : SEND_BUSINESS_LIST_2.entrySet()) {
            String moduleName = entry.getKey();
            WebMeterInfo.setModuleName(moduleName);
            String alias = WebMeterInfo.getString("meterBrandName");
            entry.getValue().forEach(item -> doBusiness(moduleName, alias, "发送(二级)", (JSONObject) item));
        }
    }

    /**
     * 发送业务流程3
     */
    public void doSendBusiness3() {
        for (Map.Entry<String, JSONArray> entry : SEND_BUSINESS_LIST_3.entrySet()) {
            String moduleName = entry.getKey();
            WebMeterInfo.setModuleName(moduleName);
            String alias = WebMeterInfo.getString("meterBrandName");
            entry.getValue().forEach(item -> doBusiness(moduleName, alias, "发送(三级)", (JSONObject) item));
        }
    }
}
