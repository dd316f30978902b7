/*
 * Keeps one SocketChannel per DTU id. set replaces any earlier channel for that id, and get
 * returns null for an id that was never set.
 */
package com.telvalia.webmeter.module.weisidatcp;

import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

public class TcpChannelManager {

    private Map<String, SocketChannel> channelMap = new HashMap<>(50);

    public void set(String dtuId, SocketChannel channel) {
        channelMap.put(dtuId, channel);
    }

    public SocketChannel get(String dtuId) {
        return channelMap.get(dtuId);
    }

}
