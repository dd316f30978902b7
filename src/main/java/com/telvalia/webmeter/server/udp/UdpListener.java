/*
 * At web-app startup, reads a JSON array of UDP server definitions from the classpath and starts
 * one UdpServer thread per listed port; at shutdown, interrupts those threads. Each definition
 * gives a name, a logic name under `callBackName`, a `udpPort` array and the receive and send
 * message types. All threads share the LogicServer bean taken from the web application context.
 * The `udpServers` list is the only state shared between the two callbacks.
 */
package com.telvalia.webmeter.server.udp;

import com.af.plugins.JsonTools;
import com.telvalia.logic.LogicServer;
import com.telvalia.webmeter.enums.MsgTypeEnum;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Deprecated
public class UdpListener implements ServletContextListener {
    private static final String PATH = "config/server/UDPListenerConfig.json";
    /**
     * Starts empty, so when the config file is absent the startup and shutdown loops do nothing.
     */
    private List<UdpServer> udpServers = new ArrayList<>();

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // A missing config file is skipped silently rather than treated as an error.
        if (UdpListener.class.getClassLoader().getResource(UdpListener.PATH) != null) {
            JSONArray array = JsonTools.readJsonArrayFile(UdpListener.PATH);
            this.udpServers = new ArrayList<>();
            array.forEach((Object obj) -> {
                JSONObject config = (JSONObject) obj;
                String name = config.getString("name");
                String logicName = config.getString("callBackName");
                JSONArray ports = config.getJSONArray("udpPort");

                LogicServer logicServer = WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext())
                        .getBean(LogicServer.class);

                String msgReceiveType = config.getString("msgReceiveType");
                String msgSendType = config.getString("msgSendType");

                // Example: a `udpPort` of [9001, 9002] yields two threads with identical settings,
                // one bound to each port.
                for (int i = 0; i < ports.length(); i++) {
                    UdpServer udpServer = new UdpServer(name, logicName, ports.getInt(i), logicServer,
                            MsgTypeEnum.toType(msgReceiveType), MsgTypeEnum.toType(msgSendType));
                    this.udpServers.add(udpServer);
                }
            });
        }

        // Threads start only after every definition has been parsed, so a malformed entry throws
        // before any server is started.
        for (UdpServer udpServer : this.udpServers) {
            udpServer.start();
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        for (UdpServer udpServer : this.udpServers) {
            // The interrupt wakes the server's select loop, which ends and releases its port.
            if (udpServer != null && !udpServer.isInterrupted()) {
                udpServer.interrupt();
            }
        }
    }
}
