/*
 * 替身（stand-in）：宿主平台的一个简短示例。平台本身不可获得，这里用内嵌 Jetty 9.4 启动模块：
 * Spring 的 ContextLoaderListener（扫描 com.telvalia.webmeter 及替身 bean，profile prod，开启调度），
 * Jersey 2 在 /rs/* 提供 com.telvalia.rs 的接口。设置取自 host.properties，同名系统属性优先。
 */
package com.telvalia.host;

import com.telvalia.logic.LogicServer;
import com.telvalia.webmeter.tools.WebMeterInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

@Configuration
@ComponentScan("com.telvalia.webmeter")
@EnableScheduling
public class HostExample {

    private static final Logger LOGGER = Logger.getLogger(HostExample.class);

    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = HostExample.class.getClassLoader().getResourceAsStream("host.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 读取设置，同名系统属性优先
     */
    public static String setting(String key) {
        return System.getProperty(key, SETTINGS.getProperty(key));
    }

    @Bean
    public LogicServer logicServer() {
        return new LogicServer();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(setting("http.port"))).join();
    }

    /**
     * 启动宿主，端口为0时由系统分配
     */
    public static Server start(int httpPort) throws Exception {
        Server server = new Server(new InetSocketAddress(setting("bind.address"), httpPort));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.setInitParameter("contextClass", AnnotationConfigWebApplicationContext.class.getName());
        context.setInitParameter("contextConfigLocation", HostExample.class.getName());
        context.setInitParameter("spring.profiles.active", "prod");
        context.addEventListener(new ContextLoaderListener());
        ServletHolder jersey = context.addServlet(ServletContainer.class, "/rs/*");
        jersey.setInitParameter("jersey.config.server.provider.packages", "com.telvalia.rs");
        jersey.setInitOrder(1);
        server.setHandler(context);
        server.start();
        LOGGER.info("物联网表模块已启动，营收版本：" + WebMeterInfo.getSaleName()
                + "，数据源类型：" + WebMeterInfo.getDataSourceType() + "，HTTP：" + server.getURI());
        return server;
    }
}
