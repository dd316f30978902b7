/*
 * Starts one UDP server thread for each port listed in the classpath JSON file at PATH, and
 * interrupts those threads when the web application stops. contextInitialized reads the callback
 * logic name, the udpPort array and the receive and send message types, and looks up the
 * LogicServer bean from the Spring web context. It then builds one UdpServer per port, all with
 * the same settings, and contextDestroyed works from the threads kept in udpServers.
 */
package com.telvalia.webmeter.server.udp;

import com.af.plugins.JsonTools;
import com.telvalia.logic.LogicServer;
import com.telvalia.webmeter.enums.MsgTypeEnum;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * UDP监听器
 */
public class UdpListener implements ServletContextListener {

    /**
     * Starts empty, so with no config file both the start loop and contextDestroyed iterate over
     * nothing.
     */
    private UdpServer[] udpServers = new UdpServer[0];
    private static final String PATH = "config/server/UDPListenerConfig.json";

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        if (UdpListener.class.getClassLoader().getResource(PATH) != null) {
            JSONObject params = JsonTools.readJsonFile(PATH);
            String logicName = params.getString("callBackName");
            JSONArray ports = params.getJSONArray("udpPort");
            // One slot per listed port: [9001, 9002] gives two servers, and an empty array starts
            // none.
            udpServers = new UdpServer[ports.length()];

            LogicServer service = WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext()).getBean(LogicServer.class);
            String msgReceiveType = params.getString("msgReceiveType");
            String msgSendType = params.getString("msgSendType");
            for (int i = 0; i < ports.length(); i++) {
                UdpServer udpServer = new UdpServer(logicName, ports.getInt(i), service, MsgTypeEnum.toType(msgReceiveType), MsgTypeEnum.toType(msgSendType));
                udpServers[i] = udpServer;
            }
        }
        for (UdpServer udpServer : udpServers) {
            udpServer.start();
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        for (UdpServer udpServer : udpServers) {
            // The interrupt wakes the server's select loop, which ends and releases its port.
            if (udpServer != null && !udpServer.isInterrupted()) {
                udpServer.interrupt();
            }
        }
    }
}
