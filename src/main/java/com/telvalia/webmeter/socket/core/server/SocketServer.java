/*
 * Base for Netty servers that bind one bootstrap to every port listed in a configuration item and
 * remember which item owns each port. run gets a bootstrap from the subclass through initBootstrap
 * and binds the ports one after another. It keeps the bound channels in a per-instance group and
 * records the item in a map that all servers share, so lookups by port or by channel can find it.
 * Subclasses implement destroy; the TCP subclass calls closeAllChannels before shutting down its
 * event loops.
 */
package com.telvalia.webmeter.socket.core.server;

import com.telvalia.webmeter.socket.config.SocketConfigItem;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SocketServer抽象类
 */
public abstract class SocketServer<B extends AbstractBootstrap<B, C>, C extends Channel> {

    private final Logger LOGGER = LoggerFactory.getLogger(SocketServer.class);

    /**
     * Static, so every server instance shares it. Keys are port numbers as decimal strings, and a
     * later run on the same port replaces the earlier entry.
     */
    private static final Map<String, SocketConfigItem> socketConfigMap = new HashMap<>();

    /**
     * Per instance: it holds only the listening channels this server bound, which closeAllChannels
     * closes together.
     */
    private final ChannelGroup allChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    /**
     * 根据端口号获得服务端配置
     *
     * @param port 端口号
     */
    public static SocketConfigItem getSocketConfigItemByPort(String port) {
        return socketConfigMap.get(port);
    }

    /**
     * 根据Channel找到服务器配置
     *
     * @param ch 通道
     * @return 服务器配置，找不到时为空
     */
    public static Optional<SocketConfigItem> getConfigItemByChannel(Channel ch) {
        try {
            // Uses the channel's local port, so an accepted child channel maps to its listening
            // server's configuration. A missing or non-inet local address ends in the catch and
            // yields an empty result.
            String port = String.valueOf(((InetSocketAddress) ch.localAddress()).getPort());
            return Optional.ofNullable(socketConfigMap.get(port));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public void run(SocketConfigItem socketConfigItem) {
        final String socketType = socketConfigItem.getType().getValue();
        LOGGER.info("Netty: \u521d\u59cb\u5316{}\u670d\u52a1\u7aef[{}],\u76d1\u542c\u7aef\u53e3{},\u56de\u8c03\u4e1a\u52a1\u903b\u8f91\u540d[{}]",
                socketType,
                socketConfigItem.getName(),
                socketConfigItem.getPort(),
                socketConfigItem.getLogicName()
        );

        AbstractBootstrap<B, C> bootstrap = initBootstrap();
        socketConfigItem.getPort().forEach(port -> {
            // sync blocks until the bind finishes and rethrows a bind failure. Integer.parseInt
            // throws NumberFormatException for a non-numeric port, and this catch does not handle
            // it.
            try {
                // 绑定端口
                ChannelFuture channelFuture = bootstrap.bind(Integer.parseInt(port.toString())).sync();
                channelFuture.channel().closeFuture().addListener((ChannelFutureListener) future -> future.channel().close());
                allChannels.add(channelFuture.channel());
                // Registered so the port and channel lookups find this server's config.
                socketConfigMap.put(port.toString(), socketConfigItem);
            } catch (InterruptedException e) {
                LOGGER.error("\u542f\u52a8{}\u670d\u52a1\u7aef[{}]\u65f6\u53d1\u751f\u5f02\u5e38\uff1a{}", socketType, socketConfigItem.getName(), e.getMessage());
                // An interrupt stops the loop, but ports bound before it stay bound, grouped and
                // registered in the map.
                throw new RuntimeException("\u670d\u52a1\u7aef\u542f\u52a8\u5931\u8d25", e);
            }
        });
    }

    /**
     * 初始化服务端启动器
     */
    protected abstract AbstractBootstrap<B, C> initBootstrap();

    /**
     * 服务端销毁
     */
    public abstract void destroy();

    /**
     * 关闭所有已绑定通道（Channel）
     */
    protected void closeAllChannels() {
        try {
            // Blocks until every grouped channel has finished closing and ignores interrupts, so
            // the event loops can be shut down afterwards.
            allChannels.close().awaitUninterruptibly();
            LOGGER.info("\u6240\u6709\u901a\u9053\u5df2\u5173\u95ed");
        } catch (Exception e) {
            LOGGER.error("\u5173\u95ed\u6240\u6709\u5df2\u7ed1\u5b9a\u901a\u9053\u65f6\u53d1\u751f\u5f02\u5e38", e);
        }
    }

    /**
     * 判断操作系统是否为Linux
     */
    protected boolean isLinux() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("linux");
    }
}
