/*
 * Runs a TCP server thread for each port in the classpath JSON file at PATH for as long as the web
 * application is up. On startup it reads the callback logic name, the tcpPort array and both
 * message types, and fetches the LogicServer bean from the Spring web context. Every TcpServer
 * gets those same settings. On shutdown it interrupts each thread that is not already interrupted.
 */
package com.telvalia.webmeter.server.tcp;

import com.af.plugins.JsonTools;
import com.telvalia.logic.LogicServer;
import com.telvalia.webmeter.enums.MsgTypeEnum;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * TCP监听器
 */
public class TcpListener implements ServletContextListener {

    /**
     * Empty by default, so without a config file no thread starts and shutdown has nothing to
     * interrupt.
     */
    private TcpServer[] tcpServers = new TcpServer[0];
    private static final String PATH = "config/server/TCPListenerConfig.json";

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        if (TcpListener.class.getClassLoader().getResource(PATH) != null) {
            JSONObject params = JsonTools.readJsonFile(PATH);
            String logicName = params.getString("callBackName");
            JSONArray ports = params.getJSONArray("tcpPort");
            tcpServers = new TcpServer[ports.length()];
            // The bean is fetched once, and that one instance is shared by all servers.
            LogicServer service = WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext()).getBean(LogicServer.class);
            String msgReceiveType = params.getString("msgReceiveType");
            String msgSendType = params.getString("msgSendType");
            for (int i = 0; i < ports.length(); i++) {
                TcpServer tcpServer = new TcpServer(logicName, ports.getInt(i), service, MsgTypeEnum.toType(msgReceiveType), MsgTypeEnum.toType(msgSendType));
                tcpServers[i] = tcpServer;
            }
        }
        for (TcpServer tcpServer : tcpServers) {
            tcpServer.start();
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        for (TcpServer tcpServer : tcpServers) {
            // The interrupt wakes the server's select loop, which ends and releases its port.
            if (tcpServer != null && !tcpServer.isInterrupted()) {
                tcpServer.interrupt();
            }
        }
    }
}
