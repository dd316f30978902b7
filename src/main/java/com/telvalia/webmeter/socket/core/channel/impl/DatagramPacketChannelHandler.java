/*
 * Handles datagram messages like the stream handler, with two extra steps. It first stores the
 * packet on the current ChannelData so later code can reach it. When the channel has no fixed
 * peer, it takes the caller's address from the packet's sender.
 */
package com.telvalia.webmeter.socket.core.channel.impl;

import com.telvalia.webmeter.socket.config.SocketConfigItem;
import com.telvalia.webmeter.socket.core.channel.AbstractChannelHandler;
import com.telvalia.webmeter.socket.core.channel.ChannelData;
import com.telvalia.webmeter.socket.core.client.ClientManager;
import com.telvalia.webmeter.socket.enums.SocketTypeEnum;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

import org.apache.commons.codec.DecoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DatagramPacket通道处理器
 */
public class DatagramPacketChannelHandler extends AbstractChannelHandler<DatagramPacket> {

    private final Logger LOGGER = LoggerFactory.getLogger(DatagramPacketChannelHandler.class);

    @Override
    protected void read(ChannelHandlerContext ctx, DatagramPacket message) {
        ChannelData channelData = ClientManager.getChannelData();
        // Overwrites the previous packet on every read, so only the latest datagram stays on this
        // ChannelData.
        channelData.setDatagramPacket(message);

        SocketConfigItem configItem = ClientManager.getConfig();
        String address;
        // A UDP channel is usually unconnected, so remoteAddress() can be null; in that case, and
        // always for UDP, the packet's sender supplies the address.
        if (configItem.getType().equals(SocketTypeEnum.UDP) || ctx.channel().remoteAddress() == null) {
            address = ((InetSocketAddress) message.sender()).toString();
        } else {
            address = ctx.channel().remoteAddress().toString();
        }

        // Only the packet payload reaches the business step; the sender arrives separately as
        // text.
        Object response = runBusiness((ByteBuf) message.content(), address);
        try {
            ClientManager.send(response);
        } catch (DecoderException decoderException) {
            throw new RuntimeException(decoderException);
        }
    }
}
