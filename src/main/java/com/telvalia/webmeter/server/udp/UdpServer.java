/*
 * A thread that binds a non-blocking DatagramChannel to one port and waits on a selector for
 * datagrams. It hands each message as text to a named logic through LogicServer and sends any
 * reply back to the sender. `run` calls `initServer`, which opens and registers the channel and
 * then stays in `listen` until the thread is interrupted. `read` decodes each datagram according
 * to `msgReceiveType` and encodes the reply according to `msgSendType`. The channel and selector
 * are closed when `initServer` returns, whether binding failed or listening ended.
 */
package com.telvalia.webmeter.server.udp;

import com.af.plugins.ConvertTools;
import com.telvalia.logic.LogicServer;
import com.telvalia.webmeter.enums.MsgTypeEnum;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.json.JSONObject;

@Deprecated
public class UdpServer extends Thread {
    private static Logger log = Logger.getLogger(UdpServer.class);

    private final String name;
    /**
     * Set in `initServer` and used by `listen`; it exists only while the thread runs.
     */
    private Selector selector;
    private int port;
    private LogicServer service;
    private String logicName;
    private MsgTypeEnum msgReceiveType;
    private MsgTypeEnum msgSendType;

    public UdpServer(String name, String logicName, int port, LogicServer service,
                     MsgTypeEnum msgReceiveType, MsgTypeEnum msgSendType) {
        this.name = name;
        this.logicName = logicName;
        this.port = port;
        this.service = service;
        this.msgReceiveType = msgReceiveType;
        this.msgSendType = msgSendType;
    }

    private void initServer() {
        DatagramChannel serverChannel = null;
        try {
            // 打开套接字
            serverChannel = DatagramChannel.open();

            // 配置非阻塞
            serverChannel.configureBlocking(false);

            // 绑定本机端口
            serverChannel.socket().bind(new InetSocketAddress(port));

            // 构造选择器
            this.selector = Selector.open();

            // 注册读事件
            serverChannel.register(this.selector, SelectionKey.OP_READ);

            // 开始监听
            listen();
        } catch (Exception e) {
            // A failed bind, such as a port already in use, is printed here, and the thread then
            // ends without listening.
            e.printStackTrace();
        } finally {
            // 线程结束（绑定失败或被中断）时关闭通道与选择器，释放端口
            try {
                // The selector is still null if opening or binding the channel failed before
                // `Selector.open`.
                if (this.selector != null) {
                    this.selector.close();
                }
                if (serverChannel != null) {
                    serverChannel.close();
                }
            } catch (IOException e) {
                log.error("关闭UDP服务端【" + name + "】出现异常：", e);
            }
        }
    }

    private void listen() {
        log.debug("UDP服务端【" + name + "】的【" + port + "】端口启动成功！");
        // The loop runs until the thread is interrupted; errors in one pass are logged and selection
        // continues.
        while (!isInterrupted()) {
            try {
                // Blocks until the channel is readable; interrupting the thread makes `select`
                // return early, so the while condition is rechecked.
                selector.select();
                Iterator<SelectionKey> ite = this.selector.selectedKeys().iterator();
                while (ite.hasNext()) {
                    SelectionKey key = ite.next();
                    // Selected keys are not removed automatically; without this, the same key
                    // would be handled again on the next pass.
                    ite.remove();
                    if (key.isReadable()) {
                        read(key);
                    }
                }
            } catch (Exception e) {
                log.error("UDP服务器发生错误：", e);
            }
        }
    }

    private void read(SelectionKey key) throws IOException {
        DatagramChannel channel = (DatagramChannel) key.channel();
        channel.configureBlocking(false);

        // A datagram longer than 512 bytes keeps only its first 512, because `receive` discards
        // whatever does not fit in the buffer.
        ByteBuffer buffer = ByteBuffer.allocate(512);

        SocketAddress client;
        try {
            client = channel.receive(buffer);
        } catch (IOException e) {
            // The channel is this port's only one, so it stays open for the next datagram.
            log.error("UDP接收出现异常：", e);
            log.debug("清除缓存...");
            buffer.clear();
            // 不继续向下执行
            return;
        }

        // Only the received bytes are converted.
        byte[] data = Arrays.copyOf(buffer.array(), buffer.position());
        String msg;
        // Only HEX has its own conversion on receive; every other type, BASE64 and HEX_BASE64
        // included, goes through `bytesToStr`.
        switch (msgReceiveType) {
            case HEX:
                msg = ConvertTools.byteToHexStr(data);
                break;
            default:
                msg = ConvertTools.bytesToStr(data);
        }

        // `trim` drops leading and trailing characters up to the space character, for example a
        // trailing CR/LF sent by a text client.
        msg = msg.trim();

        log.debug("服务端收到信息：" + msg);

        JSONObject params = new JSONObject();
        // The logic receives {"data":{"value":msg}}, so it reads the message at `data.value`.
        params.put("data", new JSONObject().put("value", msg));

        try {
            // The reply is whatever the logic returns, turned into text; a null result sends no reply.
            String result = Objects.toString(service.run(logicName, params), null);
            log.debug("服务端返回信息：" + result);
            // 业务逻辑返回ok时，不应答
            if (result != null && !result.equals("ok")) {
                byte[] sendMsgBytes;
                // HEX_BASE64 applies `hexStrToByte` first and then `base64Decode` to its output;
                // the default sends the string's bytes in the platform charset.
                switch (msgSendType) {
                    case HEX:
                        sendMsgBytes = ConvertTools.hexStrToByte(result);
                        break;
                    case BASE64:
                        sendMsgBytes = ConvertTools.base64Decode(result.getBytes());
                        break;
                    case HEX_BASE64:
                        sendMsgBytes = ConvertTools.base64Decode(ConvertTools.hexStrToByte(result));
                        break;
                    default:
                        sendMsgBytes = result.getBytes();
                }
                ByteBuffer outBuffer = ByteBuffer.wrap(sendMsgBytes);
                // The reply goes back over the same channel to the address the datagram came from.
                channel.send(outBuffer, client);
            }
        } catch (Exception e) {
            // A failure in the logic or in encoding is logged and swallowed, so the listen loop
            // keeps serving later datagrams.
            log.error("出现异常：", e);
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // The server's whole life runs on this thread; `initServer` returns only after listening
        // has ended.
        initServer();
    }
}
