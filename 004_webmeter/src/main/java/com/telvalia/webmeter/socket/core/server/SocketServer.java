/*
 * Starts a Netty server from one config item by building a single bootstrap through the subclass
 * hook `initBootstrap` and binding it once per configured port. Subclasses supply the bootstrap
 * and the `destroy` shutdown. `isLinux` reports whether the `os.name` property contains "linux",
 * ignoring case.
 */
package com.telvalia.webmeter.socket.core.server;

import com.telvalia.webmeter.socket.config.SocketConfigItem;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket服务器启动类
 */
public abstract class SocketServer<B extends AbstractBootstrap<B, C>, C extends Channel> {
    private final Logger LOGGER = LoggerFactory.getLogger(SocketServer.class);

    public void run(SocketConfigItem configItem) {
        String type = configItem.getType().getValue();

        LOGGER.info("开始初始化{}服务端[{}],监听端口{},回调业务逻辑名[{}]",
                type, configItem.getName(), configItem.getPort(), configItem.getLogicName());

        AbstractBootstrap<B, C> bootstrap = initBootstrap();

        // The same bootstrap is bound to every port. Each bind waits until it completes, so ports
        // come up in list order, and an interrupt during one bind stops the remaining ports by
        // throwing a RuntimeException.
        configItem.getPort().forEach(item -> {
            try {
                // Each port entry is cast to Integer before binding.
                ChannelFuture channelFuture = bootstrap.bind((Integer) item).sync();
                // `run` does not wait on the close future; it returns as soon as every bind has
                // succeeded, and this listener calls `close` when a bound channel finishes
                // closing.
                channelFuture.channel().closeFuture().addListener((ChannelFutureListener) future -> future.channel().close());
            } catch (InterruptedException e) {
                LOGGER.error("启动{}服务端[{}]时发生异常", type, configItem.getName(), e);
                throw new RuntimeException(e);
            }
        });
    }

    protected abstract AbstractBootstrap<B, C> initBootstrap();

    public abstract void destroy();

    protected boolean isLinux() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("linux");
    }
}
