/*
 * Runs a TCP server on its own thread: a Selector accepts clients on the configured port, and each
 * read event is decoded as hex or text and handed to a LogicServer logic. Starting the thread runs
 * the whole lifecycle: run calls initServer, which opens and binds the channels, then blocks in
 * listen, which sends each readable client key to read. The selector field is shared by these
 * three methods, and read records every client in TcpTools under its remote address string. A
 * logic result other than null or "ok" is sent back to that address. Interrupting the thread ends
 * the loop, and all channels are then closed.
 */
package com.telvalia.webmeter.server.tcp;

import com.af.plugins.ConvertTools;
import com.telvalia.logic.LogicServer;
import com.telvalia.webmeter.enums.MsgTypeEnum;
import com.telvalia.webmeter.tools.tcp.TcpTools;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * @description 自定义TCP服务端
 */
@Deprecated
public class TcpServer extends Thread {

    /**
     * 日志
     */
    private static final Logger log = Logger.getLogger(TcpServer.class);
    /**
     * 服务端名字
     */
    private final String name;
    /**
     * 服务端监听端口
     */
    private final int port;
    /**
     * 逻辑处理（含自定义协议处理）
     */
    private final LogicServer service;
    /**
     * 构建逻辑名
     */
    private final String logicName;
    /**
     * 接收类型
     */
    private final MsgTypeEnum msgReceiveType;
    /**
     * 发送类型
     */
    public final MsgTypeEnum msgSendType;
    /**
     * 是否获取通道信息
     */
    private final boolean isHasChannelData;
    /**
     * 通道获取逻辑名
     */
    private final String getChannelDataName;
    /**
     * 通道选择器
     */
    private Selector selector;

    /**
     * Only stores the settings; no socket is opened until the thread is started.
     */
    public TcpServer(String name,
                     String logicName,
                     int port,
                     LogicServer service,
                     MsgTypeEnum msgReceiveType,
                     MsgTypeEnum msgSendType,
                     boolean isHasChannelData,
                     String getChannelDataName) {
        this.name = name;
        this.logicName = logicName;
        this.port = port;
        this.service = service;
        this.msgReceiveType = msgReceiveType;
        this.msgSendType = msgSendType;
        this.isHasChannelData = isHasChannelData;
        this.getChannelDataName = getChannelDataName;
    }

    /**
     * 初始化服务
     */
    private void initServer() {
        // Any failure while opening, binding or listening is only printed. The thread then ends,
        // its channels are closed, and the port stays unserved with no exception reaching the caller.
        ServerSocketChannel serverChannel = null;
        // The server channel must be non-blocking and registered for OP_ACCEPT before listen()
        // starts, so that the first select() can report incoming connections.
        try {
            //通道复用器
            selector = Selector.open();
            //Socket通道
            serverChannel = ServerSocketChannel.open();
            //配置连接非阻塞
            serverChannel.configureBlocking(false);
            //设置端口
            InetSocketAddress address = new InetSocketAddress(this.port);
            //绑定端口
            serverChannel.bind(address);
            //注册接收连接事件
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);
            //监听
            listen();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //线程结束时关闭监听通道、客户端通道与选择器，释放端口
            try {
                // The selector's keys include the server channel and every registered client, so
                // this loop disconnects all clients. Closing the server channel again afterwards
                // has no effect on an already closed channel.
                if (selector != null) {
                    for (SelectionKey key : selector.keys()) {
                        key.channel().close();
                    }
                    selector.close();
                }
                if (serverChannel != null) {
                    serverChannel.close();
                }
            } catch (IOException e) {
                log.error("关闭TCP服务端【" + this.name + "】出现异常：", e);
            }
        }
    }

    /**
     * 服务端监听事件
     *
     * @throws Exception 抛出异常
     */
    private void listen() throws Exception {
        log.debug("TCP服务端【" + this.name + "】的【" + this.port + "】端口启动成功！");
        //等待连接
        // One select() per pass; a wake-up with no ready keys goes on, and an interrupt ends the loop.
        while (!isInterrupted()) {
            // Blocks until at least one key is ready, the selector is woken, or the thread is
            // interrupted.
            selector.select();
            //返回事件集合
            Set<SelectionKey> key = selector.selectedKeys();
            Iterator<SelectionKey> i = key.iterator();
            while (i.hasNext()) {
                //将迭代器指向的元素删除
                SelectionKey next = i.next();
                // Removing the key from the selected set is required; otherwise it would stay
                // there and be handled again on the next pass even when it is not ready.
                i.remove();
                // A failure with one client is logged, and the server keeps serving the others.
                try {
                    if (next.isAcceptable()) {
                        //获取Socket通道，并设置其处于非阻塞模式
                        ServerSocketChannel server = (ServerSocketChannel) next.channel();
                        // In non-blocking mode accept returns null when no connection is pending.
                        SocketChannel sc = server.accept();
                        if (sc == null) {
                            //如果没有连接继续监听
                            continue;
                        }
                        // A channel must be non-blocking before it is registered with a selector;
                        // otherwise register throws IllegalBlockingModeException.
                        sc.configureBlocking(false);
                        //在与客户端连接成功，为客户端通道注册SelectionKey.OP_READ事件
                        sc.register(selector, SelectionKey.OP_READ);
                        log.debug(sc.getRemoteAddress() + " 发起连接");
                    } else if (next.isReadable()) {
                        read(next);
                    }
                } catch (Exception e) {
                    log.error("出现异常：", e);
                }
            }
        }
    }

    /**
     * 监听读事件
     *
     * @param key 表示客户端的一个通道
     * @throws IOException 抛出异常
     */
    private void read(SelectionKey key) throws IOException {
        //获取用于网络读写的可选择通道实例
        SocketChannel channel = (SocketChannel) key.channel();
        //设置非阻塞
        channel.configureBlocking(false);
        //创建缓冲区，分配1KB大小
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        String address = channel.getRemoteAddress().toString();
        //保存通道信息
        TcpTools.setChannelMapValue(address, new TcpTools.ChannelData(this.msgSendType, channel));
        //设置当前发送地址
        TcpTools.setChannelAddress(address);
        int recv;
        // One read takes at most 1024 bytes. A longer message therefore arrives over several read
        // events, and each part is decoded and passed to the logic as a separate message.
        try {
            //读取请求数据
            recv = channel.read(buffer);
        } catch (IOException e) {
            //客户端断开连接
            log.debug(address + "断开连接...");
            //清除发送通道
            TcpTools.remove(address);
            // Closing the channel also cancels its key, so the selector stops reporting it.
            channel.close();
            //清除缓存
            log.debug("清除缓存...");
            buffer.clear();
            return;
        }
        // A return of -1 means the peer has closed the connection. A return of 0 means nothing was
        // read. Both fall through to the else branch, which removes and closes the channel.
        if (recv > 0) {
            String revInfo;
            //获取数据
            byte[] array = Arrays.copyOf(buffer.array(), recv);
            log.debug("服务端收到原始信息：" + Arrays.toString(array));
            // Any receive type other than HEX is decoded as text.
            switch (msgReceiveType) {
                case HEX:
                    revInfo = ConvertTools.byteToHexStr(array);
                    break;
                default:
                    revInfo = ConvertTools.bytesToStr(array);
            }
            // Trimming and upper-casing apply to both hex and text input.
            revInfo = revInfo.trim().toUpperCase();
            if (msgReceiveType == MsgTypeEnum.HEX) {
                //hex 单数时补零
                if ((revInfo.length() & 1) != 0) {
                    // An odd-length hex string gets a trailing zero, so "ABC" becomes "ABC0".
                    revInfo = revInfo + "0";
                }
            }
            log.debug("服务端收到信息：" + revInfo);
            //构建逻辑用数据集合
            JSONObject otherData = new JSONObject();
            // The logic input has the shape {"data":{"value":revInfo}}.
            otherData.put("data", new JSONObject().put("value", revInfo));
            try {
                // When enabled, the channel-data logic runs first with the same input. Its result
                // is added under "channelData" before the main logic runs.
                if (isHasChannelData) {
                    //调用获取发送通道逻辑
                    JSONObject channelData = TcpTools.getChannelData(address, this.getChannelDataName, otherData, this.service);
                    otherData.put("channelData", channelData);
                }
                Object object = service.run(logicName, otherData);
                // A null result or the string "ok" means no reply is sent.
                if (object != null && !object.equals("ok")) {
                    log.debug("服务端返回信息：" + object);
                    //返回信息
                    TcpTools.send(address, String.valueOf(object));
                }
            } catch (Exception e) {
                // The entry is removed but the channel is left open and registered, so the
                // client's next read event stores it again.
                log.error("出现异常：", e);
                log.debug("服务端主动断开连接...");
                //服务端清除发送通道
                TcpTools.remove(address);
            }
        } else {
            //客户端主动断开连接
            log.debug("客户端请求断开连接...");
            //服务端清除发送通道
            TcpTools.remove(address);
            // Closing also cancels the key. Without it, a peer that has closed would be reported
            // as readable on every select().
            channel.close();
        }
        //清除缓存
        log.debug("清除缓存...");
        buffer.clear();
    }

    /**
     * Returns only after the listen loop ends and initServer has closed every channel.
     */
    @Override
    public void run() {
        this.initServer();
    }

}
