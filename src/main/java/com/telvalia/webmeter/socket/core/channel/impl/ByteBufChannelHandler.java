/*
 * Handles stream (ByteBuf) messages. It takes the channel's remote address as the caller's
 * address, passes the bytes and that address to the inherited runBusiness step, and sends whatever
 * comes back through ClientManager.
 */
package com.telvalia.webmeter.socket.core.channel.impl;

import com.telvalia.webmeter.socket.core.channel.AbstractChannelHandler;
import com.telvalia.webmeter.socket.core.client.ClientManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import org.apache.commons.codec.DecoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ByteBuf通道处理器
 */
public class ByteBufChannelHandler extends AbstractChannelHandler<ByteBuf> {

    private final Logger LOGGER = LoggerFactory.getLogger(ByteBufChannelHandler.class);

    @Override
    protected void read(ChannelHandlerContext ctx, ByteBuf message) {
        String address = ctx.channel().remoteAddress().toString();
        Object response = runBusiness(message, address);
        try {
            ClientManager.send(response);
        } catch (DecoderException decoderException) {
            // The overridden read declares no checked exception, so a DecoderException from
            // sending is rethrown unchecked.
            throw new RuntimeException(decoderException);
        }
    }
}
