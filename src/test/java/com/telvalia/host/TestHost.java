/*
 * Starts one embedded web host per test JVM and gives tests access to it. get is synchronized and
 * lazy: on the first call it rebuilds a dedicated MariaDB database, sets the connection and
 * schedule system properties, and starts the host on port 0. url, bean and jdbc all go through
 * get, so whichever one a test calls first triggers startup. withResource and recordLogics let a
 * test swap a resource or capture logic calls without restarting the host.
 */
package com.telvalia.host;

import com.telvalia.logic.LogicServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 测试共用的宿主：每个测试 JVM 只启动一次（表计端口固定），
 * 使用自己的数据库 webmeter_test（每次启动前重建），定时任务间隔设为一小时以免干扰测试
 */
public final class TestHost {

    private static Server server;

    private TestHost() {
    }

    public static synchronized Server get() throws Exception {
        if (server == null) {
            try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
                 Statement statement = connection.createStatement()) {
                statement.execute("DROP DATABASE IF EXISTS webmeter_test");
                statement.execute("CREATE DATABASE webmeter_test");
            }
            // The properties are set before HostExample.start so that they are in place when the
            // host starts. allowMultiQueries is a MariaDB driver option that lets one statement
            // string carry several SQL statements.
            System.setProperty("jdbc.url", "jdbc:mariadb://127.0.0.1:3306/webmeter_test?allowMultiQueries=true");
            for (String key : new String[]{"saveBusiness", "sendBusiness", "sendBusiness2", "sendBusiness3", "callBack", "sync"}) {
                System.setProperty("schedule." + key, "3600000");
            }
            server = HostExample.start(0);
        }
        return server;
    }

    public static String url(String path) throws Exception {
        // With port 0 the operating system picks a free port, so the real port is read back from
        // the first connector.
        return "http://127.0.0.1:" + ((ServerConnector) get().getConnectors()[0]).getLocalPort() + path;
    }

    public static <T> T bean(Class<T> type) throws Exception {
        ServletContextHandler context = (ServletContextHandler) get().getHandler();
        return WebApplicationContextUtils.getRequiredWebApplicationContext(context.getServletContext()).getBean(type);
    }

    public static JdbcTemplate jdbc() throws Exception {
        return new JdbcTemplate(bean(DataSource.class));
    }

    /**
     * 在线程上下文类加载器以给定内容替换一个资源的情况下运行 action（模块参数文件经它读取）
     */
    public static void withResource(String resource, String text, Runnable action) {
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        // Every other name goes to the original loader, so only this one resource changes. Only
        // getResourceAsStream is overridden, so getResource and getResources still see the real
        // file.
        thread.setContextClassLoader(new ClassLoader(original) {
            @Override
            public InputStream getResourceAsStream(String name) {
                return resource.equals(name)
                        ? new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))
                        : super.getResourceAsStream(name);
            }
        });
        try {
            action.run();
        } finally {
            // Restoring in finally keeps a failing action from leaving the replacement loader on
            // the thread for later tests.
            thread.setContextClassLoader(original);
        }
    }

    public static String read(InputStream in) throws IOException {
        return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
    }

    /**
     * 在宿主的逻辑引擎中注册记录调用参数的逻辑，返回各逻辑收到的参数（调用时的副本）
     */
    public static Map<String, List<JSONObject>> recordLogics(String... names) throws Exception {
        Map<String, List<JSONObject>> calls = new ConcurrentHashMap<>();
        for (String name : names) {
            List<JSONObject> list = new CopyOnWriteArrayList<>();
            calls.put(name, list);
            bean(LogicServer.class).register(name, params -> {
                // The params are copied through their JSON text, so later changes to the same
                // object by the caller do not alter what was recorded.
                list.add(new JSONObject(params.toString()));
                return "ok";
            });
        }
        return calls;
    }
}
