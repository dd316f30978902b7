/*
 * Builds the TCP server bootstrap for SocketServer. It picks native epoll or NIO event loops by
 * operating system and creates a separate executor group for business work. Its child initializer
 * puts a logging handler and an idle-state handler into each accepted connection's pipeline before
 * the subclass adds its own handlers. destroy releases things in order: bound channels first, then
 * the business, worker and boss groups, then any subclass-specific groups.
 */
package com.telvalia.webmeter.socket.core.server.tcp;

import com.telvalia.webmeter.socket.core.server.SocketServer;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.EventExecutorGroup;

/**
 * TCP - SocketServer
 */
public abstract class AbstractTcpServer extends SocketServer<ServerBootstrap, ServerChannel> {

    /**
     * The boss group accepts connections and the worker group does I/O on them. Each call to
     * initBootstrap creates both groups anew.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    /**
     * Protected so subclasses can reach it, for example inside setChildHandler. It stays null
     * until initBootstrap runs.
     */
    protected EventExecutorGroup businessGroup;

    @Override
    protected AbstractBootstrap<ServerBootstrap, ServerChannel> initBootstrap() {
        Class<? extends ServerSocketChannel> channelClass;
        if (isLinux()) {
            // 如果操作系统为Linux，使用EpollEventLoopGroup
            bossGroup = new EpollEventLoopGroup();
            workerGroup = new EpollEventLoopGroup();
            channelClass = EpollServerSocketChannel.class;
        } else {
            // 如果操作系统为非Linux，使用NioEventLoopGroup
            bossGroup = new NioEventLoopGroup();
            workerGroup = new NioEventLoopGroup();
            channelClass = NioServerSocketChannel.class;
        }
        // 初始化服务器
        int cores = Runtime.getRuntime().availableProcessors();
        // The pool holds twice the core count plus one threads; for example, 4 cores give 9
        // threads. The true flag makes them daemon threads.
        businessGroup = new DefaultEventExecutorGroup(cores * 2 + 1, new DefaultThreadFactory("socket-business-thread", true));

        return new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(channelClass)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // addFirst puts the logger ahead of every other handler, so it sees raw
                        // traffic before any decoding.
                        ch.pipeline().addFirst(new LoggingHandler(LogLevel.DEBUG));
                        // Reader and writer idle checks are off (0). An all-idle event fires after
                        // 60 seconds with neither reads nor writes.
                        ch.pipeline().addLast(new IdleStateHandler(0, 0, 60));
                        // Runs after the two handlers above, so handlers the subclass appends sit
                        // behind the idle handler and can receive its events.
                        setChildHandler(ch);
                    }
                })
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_KEEPALIVE, useKeepAlive())
                .childOption(ChannelOption.SO_REUSEADDR, true);
    }

    /**
     * 是否开启childOption(ChannelOption.SO_KEEPALIVE, true)
     * @return 默认开启
     */
    protected boolean useKeepAlive() {
        // Override this and return false to turn off TCP keep-alive on accepted connections.
        return true;
    }

    /**
     * 设置childHandler
     *
     * @param ch SocketChannel
     */
    protected abstract void setChildHandler(SocketChannel ch);

    /**
     * TCP特定的其他资源销毁
     */
    protected abstract void destroyOtherGroup();

    /**
     * TCP服务端销毁
     */
    @Override
    public void destroy() {
        super.closeAllChannels();
        // The null checks let destroy run even when initBootstrap never did. shutdownGracefully
        // starts the shutdown and returns without waiting for it.
        if (businessGroup != null) {
            businessGroup.shutdownGracefully();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
        }
        destroyOtherGroup();
    }
}
