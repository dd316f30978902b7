/*
 * Loads a module's webmeter.properties from the classpath into a plain string map. Both public
 * entry points only build the resource path and pass it to read. read resolves the path through
 * the thread's context class loader, or through this class's own loader when no context loader is
 * set. A missing resource and a failed read both return null, so only the log tells the two apart.
 */
package com.telvalia.webmeter.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 读取模块的 webmeter.properties 参数文件
 */
public class WebmeterPropertiesTools {

    private static final Logger LOGGER = Logger.getLogger(WebmeterPropertiesTools.class);

    private static final String FILE_NAME = "webmeter.properties";

    /**
     * 读取类路径下 module/webmeter.properties
     *
     * @param module 模块名称
     * @return 参数Map，模块无参数文件时返回null
     */
    public static HashMap<String, String> readWebMeter(String module) {
        return read(module + "/" + FILE_NAME);
    }

    /**
     * 读取类路径下 path/module/webmeter.properties
     *
     * @param path   模块所在路径
     * @param module 模块名称
     * @return 参数Map，模块无参数文件时返回null
     */
    public static HashMap<String, String> readWebMeter(String path, String module) {
        return read(path + "/" + module + "/" + FILE_NAME);
    }

    /**
     * 模块由宿主加载，优先使用线程上下文类加载器查找参数文件
     */
    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : WebmeterPropertiesTools.class.getClassLoader();
    }

    private static HashMap<String, String> read(String resource) {
        try (InputStream in = loader().getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            Properties properties = new Properties();
            // Reading through a UTF-8 reader lets non-ASCII values such as Chinese text load as
            // written, because Properties.load on a raw stream assumes ISO-8859-1.
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            HashMap<String, String> map = new HashMap<>(properties.size());
            properties.stringPropertyNames().forEach(key -> map.put(key, properties.getProperty(key)));
            return map;
        } catch (IOException e) {
            LOGGER.error("读取参数文件【" + resource + "】失败", e);
            return null;
        }
    }
}
