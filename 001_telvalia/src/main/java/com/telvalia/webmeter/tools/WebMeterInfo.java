/*
 * Holds per-module key/value settings, loaded once when the class initializes, plus two
 * thread-local selections: the current module and its sales-company version. A thread first calls
 * setModuleName, which also derives the sales version. The current-module getters and has(key)
 * then read that module's map, while the ByModule and two-argument variants name the module
 * explicitly. The settings map is shared by all threads but the selections are per thread, and
 * removeModuleName and removeSaleName clear them for the calling thread only.
 */
package com.telvalia.webmeter.tools;

import com.telvalia.module.ModuleMapper;
import com.telvalia.webmeter.enums.ModuleEnum;
import com.telvalia.webmeter.enums.SaleVersionEnum;
import com.telvalia.webmeter.enums.WebmeterExceptionCodeEnum;
import com.telvalia.webmeter.enums.WebmeterPropertiesEnum;
import com.telvalia.webmeter.exception.WebmeterException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 数据-工具类（数据池）：记录各模块所需的各种数据信息，用于其它程序调用，类似Java的Properties工具类
 */
public class WebMeterInfo {

    private static final Logger LOGGER = Logger.getLogger(WebMeterInfo.class);

    /**
     * Keyed by module name. Only modules whose settings file was read into a non-null map appear
     * here, so setModuleName rejects the others.
     */
    private static final Map<String, HashMap<String, String>> PROPERTIES_MAP = new HashMap<>(1);

    /**
     * 当前线程的模块名称
     */
    private static final ThreadLocal<String> MODULE_NAME = new ThreadLocal<>();

    /**
     * 当前线程的营收公司名称
     */
    private static final ThreadLocal<SaleVersionEnum> SALE_NAME = new ThreadLocal<>();

    static {
        load();
    }

    /**
     * Can be called again after initialization. Each module found is put again, replacing its
     * earlier map, and entries already present are never removed.
     */
    public static void load() {
        //读取模块-参数Map，获取模块名称
        Map<String, Map<String, String>> map = ModuleMapper.getMap();
        for (String moduleName : map.keySet()) {
            String modulePath = map.get(moduleName).get("path");
            HashMap<String, String> config;
            // A configured path selects the two-argument reader; without one, only the module name
            // is passed.
            if (modulePath != null) {
                config = WebmeterPropertiesTools
                        .readWebMeter(modulePath, moduleName);
            } else {
                config = WebmeterPropertiesTools.readWebMeter(moduleName);
            }
            if (config != null) {
                //营收公司配置，如果没有则警告
                String saleNameParam = WebmeterPropertiesEnum.SALE_NAME
                        .getValue();
                if (config.containsKey(saleNameParam)) {
                    //判断配置的值是否为营收公司代码
                    if (!SaleVersionEnum.is(config.get(saleNameParam))) {
                        // An unknown sales code aborts loading. When thrown from the static block,
                        // this fails initialization of the class.
                        throw new WebmeterException(
                                WebmeterExceptionCodeEnum.SALE_VERSION_NOT_FIND_FAIL,
                                "模块：" + moduleName);
                    }
                } else {
                    LOGGER.warn("【" + moduleName + "】模块参数文件未配置营收版本名称("
                            + saleNameParam + ")，可能导致通用业务兼容性问题");
                }
                PROPERTIES_MAP.put(moduleName, config);
                LOGGER.debug("【" + moduleName + "】模块参数文件已加载");
            }
        }
    }

    /**
     * 设置指定模块名称
     */
    public static void setModuleName(String name) {
        if (PROPERTIES_MAP.containsKey(name)) {
            MODULE_NAME.set(name);
            //根据当前模块是否配置营收公司名称，来进行营收公司名称设定
            String saleNameParam = WebmeterPropertiesEnum.SALE_NAME.getValue();
            // The module's own sales setting wins, and the public module's setting is the
            // fallback. If neither has one, the thread keeps whatever sales version it held
            // before.
            if (has(saleNameParam)) {
                setSaleName(SaleVersionEnum.toType(getString(saleNameParam)));
            } else if (has(ModuleEnum.PUBLIC_MODULE.getValue(),
                    saleNameParam)) {
                setSaleName(SaleVersionEnum.toType(getStringByModule(
                        ModuleEnum.PUBLIC_MODULE.getValue(), saleNameParam)));
            }
        } else {
            throw new WebmeterException(
                    WebmeterExceptionCodeEnum.MODULE_NOT_FIND_FAIL, "模块：" + name);
        }

    }

    /**
     * 设置营收公司名称
     */
    public static void setSaleName(SaleVersionEnum saleNameEnum) {
        SALE_NAME.set(saleNameEnum);
    }

    /**
     * 通过key获取当前模块对应的值
     */
    public static String getString(String key) {
        // The current thread must have called setModuleName first. With no module set, the outer
        // lookup yields null and the call fails.
        return PROPERTIES_MAP.get(MODULE_NAME.get()).get(key);
    }

    /**
     * 通过key获取当前模块对应的值，没有时返回默认值
     */
    public static String getString(String key, String defaultValue) {
        String value = PROPERTIES_MAP.get(MODULE_NAME.get()).get(key);
        if (value != null) {
            return value;
        } else {
            return defaultValue;
        }
    }

    /**
     * 获取当前模块的全部参数
     */
    public static Map<String, String> getMap() {
        return PROPERTIES_MAP.get(MODULE_NAME.get());
    }

    /**
     * 通过key获取对应的值（指定模块）
     */
    public static String getStringByModule(String moduleName, String key) {
        return PROPERTIES_MAP.get(moduleName).get(key);
    }

    /**
     * 获取当前模块名称
     */
    public static String getModuleName() {
        return MODULE_NAME.get();
    }

    /**
     * 获取当前营收公司名称
     */
    public static String getSaleName() {
        // Unlike getSaleNameEnum, this does no null check, so a sales version must already be set
        // on the thread.
        return SALE_NAME.get().getValue();
    }

    /**
     * 获取当前营收公司名称对应枚举，用于不兼容性业务中判断
     */
    public static SaleVersionEnum getSaleNameEnum() throws WebmeterException {
        SaleVersionEnum saleVersionEnum = SALE_NAME.get();
        if (saleVersionEnum == null) {
            // Callers such as WebMeterTimer.getSqlResult catch this and treat it as no version
            // configured.
            throw new WebmeterException(
                    WebmeterExceptionCodeEnum.SALE_VERSION_NULL_FAIL,
                    "模块：" + MODULE_NAME.get());
        } else {
            return saleVersionEnum;
        }
    }

    /**
     * 判断当前模块是否含有指定key对应的值
     */
    public static Boolean has(String key) {
        // Only the presence of the key is tested, not its value.
        return PROPERTIES_MAP.get(MODULE_NAME.get()).containsKey(key);
    }

    /**
     * 判断指定模块是否含有指定key对应的值
     */
    public static Boolean has(String module, String key) {
        return PROPERTIES_MAP.get(module).containsKey(key);
    }

    /**
     * 清空模块名称
     */
    public static void removeModuleName() {
        MODULE_NAME.remove();
    }

    /**
     * 清空营收公司名称
     */
    public static void removeSaleName() {
        SALE_NAME.remove();
    }

    /**
     * 判断是否有模块
     */
    public static Boolean hasModule(String key) {
        return PROPERTIES_MAP.containsKey(key);
    }

}
