/*
 * 替身（stand-in）：宿主平台的一个简短示例。平台本身不可获得，这里用内嵌 Jetty 9.4 启动模块：
 * Spring 的 ContextLoaderListener（扫描 com.telvalia.webmeter 及替身 bean，profile prod，开启调度），
 * Jersey 2 在 /rs/* 提供 com.telvalia.rs 的接口。设置取自 host.properties，同名系统属性优先。
 */
package com.telvalia.host;

import com.telvalia.logic.LogicServer;
import com.telvalia.webmeter.server.tcp.TcpListener;
import com.telvalia.webmeter.server.udp.UdpListener;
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

    /**
     * 逻辑引擎，注册平台逻辑文件中的示例逻辑（替身逻辑，由收到的值构造应答）
     */
    @Bean
    public LogicServer logicServer() {
        LogicServer logicServer = new LogicServer();
        // TCP：应答 06 加收到的报文（十六进制）
        logicServer.register("tcpCallBack", params -> "06" + params.getJSONObject("data").getString("value"));
        // UDP：心跳回答 ok（不应答），其他报文应答 ACK 加收到的内容
        logicServer.register("udpCallBack", params -> {
            String value = params.getJSONObject("data").getString("value");
            return "HEARTBEAT".equals(value) ? "ok" : "ACK " + value;
        });
        return logicServer;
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
        // 表计监听器从 Web 应用上下文取 LogicServer，须在 Spring 之后注册
        context.addEventListener(new TcpListener());
        context.addEventListener(new UdpListener());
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
