/*
 * Loads the key-value parameter files of every registered module plus one shared public file. A
 * thread that has set a module name sees that module's values first and falls back to the public
 * ones. At class load, the module files are read first. Then the public file must name a valid
 * sale version and data source type, and an SQL dialect is chosen from that type. The parameter
 * maps are static and shared by all threads. Only the current module name is per-thread;
 * setModuleName sets it and removeModuleName clears it.
 */
package com.telvalia.webmeter.tools;

import com.telvalia.module.ModuleMapper;
import com.telvalia.webmeter.enums.DataSourceTypeEnum;
import com.telvalia.webmeter.enums.ModuleEnum;
import com.telvalia.webmeter.enums.PropertiesKeyValueEnum;
import com.telvalia.webmeter.enums.SaleVersionEnum;
import com.telvalia.webmeter.enums.WebmeterExceptionCodeEnum;
import com.telvalia.webmeter.enums.WebmeterPropertiesEnum;
import com.telvalia.webmeter.exception.WebmeterException;
import com.telvalia.webmeter.tools.sql.DataSourceDialect;
import com.telvalia.webmeter.tools.sql.MySQLDialect;
import com.telvalia.webmeter.tools.sql.OracleDialect;
import com.telvalia.webmeter.tools.sql.SqlServerDialect;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 嵌入式系统参数操作类
 * <p>
 * 支持多模块级系统参数配置文件，若有多个系统参数同名，
 * 优先采用模块级系统参数，若未找到，采用通用模块参数
 */
public class WebMeterInfo {

    private static final Logger LOGGER = Logger.getLogger(WebMeterInfo.class);

    /**
     * 存储所有模块的Properties
     */
    private static final Map<String, HashMap<String, String>> PROPERTIES_MAP = new HashMap<>(1);

    /**
     * 存储通用参数的Map（public）
     */
    private static Map<String, String> DEFAULT_PROPERTIES_MAP;

    /**
     * 模块名称
     */
    private static final ThreadLocal<String> MODULE_NAME = new ThreadLocal<>();

    /**
     * Parsed from the public file at class load. setSaleName replaces it for all threads at once.
     */
    private static SaleVersionEnum SALE_NAME;

    /**
     * Set only by initWebmeterParams; it decides which dialect the static initializer creates.
     */
    private static DataSourceTypeEnum DATA_SOURCE_TYPE;

    /**
     * Assigned once in the static initializer from DATA_SOURCE_TYPE. setSaleName does not change
     * it.
     */
    public static DataSourceDialect DATA_SOURCE_DIALECT;

    static {
        // Order matters: initWebmeterParams must fill DATA_SOURCE_TYPE before the dialect choice
        // below. A WebmeterException thrown here makes class initialization fail.
        WebMeterInfo.load();
        WebMeterInfo.initWebmeterParams();
        if (DATA_SOURCE_TYPE == DataSourceTypeEnum.SQLSERVER) {
            DATA_SOURCE_DIALECT = new SqlServerDialect();
        } else if (DATA_SOURCE_TYPE == DataSourceTypeEnum.ORACLE) {
            DATA_SOURCE_DIALECT = new OracleDialect();
        } else {
            // Any type other than SQL Server or Oracle, including MySQL itself, gets the MySQL
            // dialect.
            DATA_SOURCE_DIALECT = new MySQLDialect();
        }
    }

    /**
     * 搜索并加载所有模块的Webmeter.Properties文件
     */
    public static void load() {
        final Map<String, Map<String, String>> map = ModuleMapper.getMap();
        for (String moduleName :
                map.keySet()) {
            String modulePath = map.get(moduleName).get("path");
            final HashMap<String, String> config;
            // A module entry with a path is read from that path; otherwise it is read by name
            // alone. A null result leaves the module out of PROPERTIES_MAP, so setModuleName will
            // later reject it.
            if (modulePath != null) {
                config = WebmeterPropertiesTools.readWebMeter(modulePath, moduleName);
            } else {
                config = WebmeterPropertiesTools.readWebMeter(moduleName);
            }
            if (config != null) {
                PROPERTIES_MAP.put(moduleName, config);
                LOGGER.debug("\u3010" + moduleName + "\u3011\u6a21\u5757\u53c2\u6570\u6587\u4ef6\u5df2\u52a0\u8f7d");
            }
        }
    }

    /**
     * 清除PROPERTIES_MAP至最初状态
     */
    public static void clear() {
        // Empties only the module maps. The public map, sale version, data source type and dialect
        // keep their values.
        PROPERTIES_MAP.clear();
    }

    /**
     * 设置模块名称
     *
     * @param name 模块名称
     */
    public static void setModuleName(String name) {
        // Accepts only loaded modules, so getValue can assume the current module's map exists.
        if (PROPERTIES_MAP.containsKey(name)) {
            MODULE_NAME.set(name);
        } else {
            throw new WebmeterException(WebmeterExceptionCodeEnum.MODULE_NOT_FIND_FAIL, "\u6a21\u5757\uff1a" + name);
        }
    }

    /**
     * 初始化嵌入式系统参数信息
     */
    public static void initWebmeterParams() throws WebmeterException {
        // The public file must hold a sale name and a data source type, checked in that order. A
        // missing key or an unknown value throws its own error code, and nothing after that check
        // is read.
        DEFAULT_PROPERTIES_MAP = WebmeterPropertiesTools.readWebMeter(ModuleEnum.PUBLIC_MODULE.getValue());
        String saleName = WebmeterPropertiesEnum.SALE_NAME.getValue();
        // 通用参数中必须包含销售平台及数据库类型参数
        if (DEFAULT_PROPERTIES_MAP.containsKey(saleName)) {
            saleName = DEFAULT_PROPERTIES_MAP.get(saleName);
            // 判断销售平台类型
            if (SaleVersionEnum.is(saleName)) {
                SALE_NAME = SaleVersionEnum.toType(saleName);
                String dataSourceType = WebmeterPropertiesEnum.DATA_SOURCE_TYPE.getValue();
                if (DEFAULT_PROPERTIES_MAP.containsKey(dataSourceType)) {
                    dataSourceType = DEFAULT_PROPERTIES_MAP.get(dataSourceType);
                    if (DataSourceTypeEnum.is(dataSourceType)) {
                        DATA_SOURCE_TYPE = DataSourceTypeEnum.toType(dataSourceType);
                    } else {
                        throw new WebmeterException(WebmeterExceptionCodeEnum.DATA_SOURCE_TYPE_NOT_FIND_FAIL);
                    }
                } else {
                    throw new WebmeterException(WebmeterExceptionCodeEnum.DATA_SOURCE_TYPE_NULL_FAIL);
                }
            } else {
                throw new WebmeterException(WebmeterExceptionCodeEnum.SALE_VERSION_NOT_FIND_FAIL);
            }
        } else {
            throw new WebmeterException(WebmeterExceptionCodeEnum.SALE_VERSION_NULL_FAIL);
        }
    }

    /**
     * 通过key获取系统参数
     *
     * @param key 索引值
     * @return 返回key对应的系统参数值
     */
    public static String getString(String key) {
        return getValue(key);
    }

    /**
     * 获得system参数，若不存在返回默认值
     *
     * @param key          索引值
     * @param defaultValue 默认值
     * @return 参数值或默认值
     */
    public static String getString(String key, String defaultValue) {
        String value = getValue(key);
        // The default is used only when neither the current module nor the public parameters hold
        // the key.
        return value != null ? value : defaultValue;
    }

    /**
     * 通过枚举类的key获取系统参数
     *
     * @param keyValueEnum 枚举类key
     * @return value
     */
    public static String getString(PropertiesKeyValueEnum<String> keyValueEnum) {
        return getValue(keyValueEnum.getValue());
    }

    /**
     * 通用getter
     *
     * @param key key-value
     * @return value
     */
    private static String getValue(String key) {
        // Example: with a module set and a key present in both files, the module's value wins. A
        // key found only in the public file returns the public value. With no module set, module
        // files are ignored entirely.
        String moduleName = MODULE_NAME.get();
        String value;
        if (moduleName == null) {
            value = DEFAULT_PROPERTIES_MAP.get(key);
        } else {
            HashMap<String, String> moduleProMap = PROPERTIES_MAP.get(moduleName);
            value = moduleProMap.get(key);
            if (value == null) {
                value = DEFAULT_PROPERTIES_MAP.get(key);
            }
        }
        return value;
    }

    /**
     * 获取当前模块下的参数Map
     *
     * @return HashMap
     */
    public static Map<String, String> getMap() {
        // Returns only the current module's own entries; public parameters are not merged in.
        return PROPERTIES_MAP.get(MODULE_NAME.get());
    }

    /**
     * 通过module和key获取指定模块对应的参数值
     *
     * @param moduleName 模块名称
     * @param key        索引值
     * @return 返回key对应的参数值
     */
    public static String getStringByModule(String moduleName, String key) {
        // No fallback to public parameters here, and moduleName must be a loaded module.
        return PROPERTIES_MAP.get(moduleName).get(key);
    }

    /**
     * 获取当前模块名称
     *
     * @return 模块名称
     */
    public static String getModuleName() {
        return MODULE_NAME.get();
    }

    /**
     * 获取销售平台名称
     *
     * @return String 通用参数中的销售平台名称
     */
    public static String getSaleName() {
        return SALE_NAME.getValue();
    }

    /**
     * 获取数据库类型
     *
     * @return String 获取通用参数中的data_source_type
     */
    public static String getDataSourceType() {
        return DATA_SOURCE_TYPE.getValue();
    }

    /**
     * 根据通用参数中的销售平台值,获取对应的销售平台类型
     *
     * @return SaleVersionEnum
     * @throws WebmeterException 异常
     */
    public static SaleVersionEnum getSaleNameEnum() throws WebmeterException {
        // The error message includes the calling thread's current module name.
        if (SALE_NAME == null) {
            throw new WebmeterException(WebmeterExceptionCodeEnum.SALE_VERSION_NULL_FAIL, "\u6a21\u5757\uff1a" + MODULE_NAME.get());
        } else {
            return SALE_NAME;
        }
    }

    /**
     * 根据通用参数中的data_source_type值,获取对应的数据库类型
     *
     * @return DataSourceTypeEnum
     * @throws WebmeterException 异常
     */
    public static DataSourceTypeEnum getDataSourceTypeEnum() throws WebmeterException {
        if (DATA_SOURCE_TYPE == null) {
            throw new WebmeterException(
                    WebmeterExceptionCodeEnum.DATA_SOURCE_TYPE_NULL_FAIL, "\u6a21\u5757\uff1a" + MODULE_NAME.get());
        } else {
            return DATA_SOURCE_TYPE;
        }
    }

    /**
     * 通过key判断当前模块是否包含某个系统参数
     *
     * @param key 索引值
     * @return true-包含，false-不包含
     */
    public static Boolean has(String key) {
        // Checks only the current module's file, not the public parameters, so it can return false
        // for a key that getString still resolves.
        return PROPERTIES_MAP.get(MODULE_NAME.get()).containsKey(key);
    }

    /**
     * 通过枚举类的key判断当前模块是否包含某个系统参数
     *
     * @param keyValueEnum 枚举类key
     * @return true-包含，false-不包含
     */
    public static Boolean has(PropertiesKeyValueEnum<String> keyValueEnum) {
        return PROPERTIES_MAP.get(MODULE_NAME.get()).containsKey(keyValueEnum.getValue());
    }

    /**
     * 通过moduleName和key判断该模块是否包含某个系统参数
     *
     * @param module 模块名称
     * @param key    索引值
     * @return true-包含，false-不包含
     */
    public static Boolean has(String module, String key) {
        return PROPERTIES_MAP.get(module).containsKey(key);
    }

    /**
     * 通过moduleName和枚举类的key判断该模块是否包含某个系统参数
     *
     * @param module       模块名称
     * @param keyValueEnum 枚举类key
     * @return true-包含，false-不包含
     */
    public static Boolean has(String module, PropertiesKeyValueEnum<String> keyValueEnum) {
        return PROPERTIES_MAP.get(module).containsKey(keyValueEnum.getValue());
    }

    /**
     * 移除模块名称，一个模块运行结束后需调用
     */
    public static void removeModuleName() {
        // Pool threads are reused, so without this call the next task on the same thread would
        // inherit the module name.
        MODULE_NAME.remove();
    }

    /**
     * 判断是否已加载该模块的配置
     *
     * @param key 模块名称
     * @return true-有，false-没有
     */
    public static Boolean hasModule(String key) {
        return PROPERTIES_MAP.containsKey(key);
    }

    /**
     * 设置销售平台类型，用于在多个企业切换时设置对应的企业参数
     *
     * @param saleName 企业salename
     */
    public static void setSaleName(String saleName) {
        // Changes the sale version for every thread, not just the caller. The data source type and
        // the dialect stay as they were.
        SALE_NAME = SaleVersionEnum.toType(saleName);
    }
}
