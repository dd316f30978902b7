/*
 * Maps an instruction name to a logic name using a JSON object that is loaded once from the
 * classpath when the class initializes. The result is prefixed with the module name that
 * WebMeterInfo holds for the current thread. That thread must already have a module selected,
 * because getInstruct reads it on each call.
 */
package com.telvalia.webmeter.tools;

import com.af.plugins.JsonTools;
import com.telvalia.webmeter.enums.ModuleEnum;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 获取指令工具类，根据指令名称获取到对应模块的指令逻辑名。
 * 本类负责读取指令-逻辑映射配置文件（webmeter/mainInstructs.json）
 */
public class GetInstructsTools {
    private static final Logger LOGGER = Logger.getLogger(GetInstructsTools.class);
    /**
     * 指令-逻辑映射配置文件路径
     */
    private static final String CONFIG_URL = "webmeter/mainInstructs.json";
    /**
     * 指令列表
     */
    private static final JSONObject INSTRUCT_LIST;

    static {
        // A missing resource fails class initialization, so the class cannot be used without the
        // mapping. The message keeps only the text after the first slash, mainInstructs.json.
        if (GetInstructsTools.class.getClassLoader().getResource(CONFIG_URL) == null) {
            throw new RuntimeException("缺少指令-逻辑映射配置文件：" + CONFIG_URL.substring(CONFIG_URL.indexOf("/") + 1));
        }
        INSTRUCT_LIST = JsonTools.readJsonFile(CONFIG_URL);
        LOGGER.debug("加载指令-逻辑映射配置文件完成");
    }

    /**
     * 指令-逻辑映射配置文件读取--将自动拼接模块名称
     *
     * @param instructName 指令名称
     * @return 指令逻辑名称
     */
    public String getInstruct(String instructName) {
        if (INSTRUCT_LIST.has(instructName)) {
            String moduleName = WebMeterInfo.getModuleName();
            if (ModuleEnum.toType(moduleName) == ModuleEnum.PUBLIC_MODULE) {
                //公共模块无法执行，返回debug方式，供测试
                return "debug";
            } else {
                String logicName = INSTRUCT_LIST.getString(instructName);
                // Plain concatenation: module m and mapped value X give mX.
                return moduleName + logicName;
            }
        } else {
            throw new RuntimeException("未映射名为【" + instructName + "】的指令");
        }
    }
}
