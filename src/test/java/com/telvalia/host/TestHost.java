package com.telvalia.host;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 测试共用的宿主：每个测试 JVM 只启动一次（表计端口固定，且监听线程停止后不释放端口）
 */
public final class TestHost {

    private static Server server;

    private TestHost() {
    }

    public static synchronized Server get() throws Exception {
        if (server == null) {
            server = HostExample.start(0);
        }
        return server;
    }

    public static String url(String path) throws Exception {
        return "http://127.0.0.1:" + ((ServerConnector) get().getConnectors()[0]).getLocalPort() + path;
    }

    public static <T> T bean(Class<T> type) throws Exception {
        ServletContextHandler context = (ServletContextHandler) get().getHandler();
        return WebApplicationContextUtils.getRequiredWebApplicationContext(context.getServletContext()).getBean(type);
    }
}
