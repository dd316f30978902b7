/*
 * Holds the context a socket handler works with: the server configuration item, the Netty channel,
 * a JSON object of global parameters, and the most recently received datagram. The constructor
 * sets the first three. The packet starts out null, and the datagram handler fills it in for each
 * datagram it reads.
 */
package com.telvalia.webmeter.socket.core.channel;

import com.telvalia.webmeter.socket.config.SocketConfigItem;

import io.netty.channel.Channel;
import io.netty.channel.socket.DatagramPacket;

import org.json.JSONObject;

/**
 * 通道数据类
 */
public class ChannelData {

    private SocketConfigItem configItem;

    private Channel channel;

    /**
     * Stays null until setDatagramPacket is called, so stream (TCP) traffic never has a packet
     * here.
     */
    private DatagramPacket datagramPacket;

    private JSONObject globalParams;

    public ChannelData(SocketConfigItem configItem, Channel channel, JSONObject globalParams) {
        this.configItem = configItem;
        this.channel = channel;
        this.globalParams = globalParams;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public SocketConfigItem getConfigItem() {
        return configItem;
    }

    public void setConfigItem(SocketConfigItem configItem) {
        this.configItem = configItem;
    }

    public JSONObject getGlobalParams() {
        return globalParams;
    }

    public void setGlobalParams(JSONObject globalParams) {
        this.globalParams = globalParams;
    }

    public DatagramPacket getDatagramPacket() {
        return datagramPacket;
    }

    public void setDatagramPacket(DatagramPacket datagramPacket) {
        this.datagramPacket = datagramPacket;
    }
}
