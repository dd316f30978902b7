/*
 * Serves one TCP port on its own thread, with every client handled through a single selector.
 * initServer opens the selector, binds a non-blocking ServerSocketChannel registered for accepts,
 * and calls listen. listen accepts new connections and registers them for reads on the same
 * selector. It sends each readable key to read, which runs the received bytes through the
 * LogicServer under logicName and writes the encoded result back on the same connection. When
 * listen ends or setup throws, initServer closes every registered channel, then the selector and
 * the server channel.
 */
package com.telvalia.webmeter.server.tcp;

import com.af.plugins.ConvertTools;
import com.telvalia.logic.LogicServer;
import com.telvalia.webmeter.enums.MsgTypeEnum;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * TCP服务器
 */
public class TcpServer extends Thread {

    private Selector selector;
    private int port;
    private LogicServer service;
    private String logicName;
    private MsgTypeEnum msgReceiveType;
    private MsgTypeEnum msgSendType;
    private static Logger log = Logger.getLogger(TcpServer.class);

    public TcpServer(String logicName, int port, LogicServer service, MsgTypeEnum msgReceiveType, MsgTypeEnum msgSendType) {
        this.logicName = logicName;
        this.port = port;
        this.service = service;
        this.msgReceiveType = msgReceiveType;
        this.msgSendType = msgSendType;
    }

    // 初始化服务器
    private void initServer() {
        ServerSocketChannel serverChannel = null;
        try {
            // The selector is opened before the bind, so even after a failed bind there is a
            // selector for the finally block to close.
            selector = Selector.open();
            serverChannel = ServerSocketChannel.open();
            serverChannel.configureBlocking(false);
            InetSocketAddress address = new InetSocketAddress(port);
            serverChannel.bind(address);
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);
            // Returns once the thread is interrupted. An exception from select itself is not
            // caught inside listen, so it ends the server through the catch below.
            listen();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 线程结束（绑定失败或被中断）时关闭监听通道、客户端通道与选择器，释放端口
            try {
                if (selector != null) {
                    // keys() holds the listening channel and every client still registered, so
                    // each connection is closed before the selector.
                    for (SelectionKey key : selector.keys()) {
                        key.channel().close();
                    }
                    selector.close();
                }
                if (serverChannel != null) {
                    serverChannel.close();
                }
            } catch (IOException e) {
                log.error("关闭服务端【" + port + "】出现异常：", e);
            }
        }
    }

    // 监听事件
    private void listen() throws Exception {
        System.out.println("服务端【" + port + "】启动成功！");
        // One select() per pass; a wake-up with no ready keys goes on, and an interrupt ends the loop.
        while (!isInterrupted()) {
            selector.select();
            Iterator<SelectionKey> ite = selector.selectedKeys().iterator();
            while (ite.hasNext()) {
                SelectionKey key = ite.next();
                ite.remove();
                // A failure with one client is logged, and the server keeps serving the others.
                try {
                    if (key.isAcceptable()) {
                        ServerSocketChannel server = (ServerSocketChannel) key.channel();
                        // accept on a non-blocking channel returns null when no connection is
                        // pending, and the key is then skipped.
                        SocketChannel sc = server.accept();
                        if (sc == null) {
                            continue;
                        }
                        sc.configureBlocking(false);
                        // Registering on the same selector lets this one thread serve the new
                        // client alongside all the others.
                        sc.register(selector, SelectionKey.OP_READ);
                        System.out.println(sc.getRemoteAddress() + " 发起连接");
                    } else if (key.isReadable()) {
                        read(key);
                    }
                } catch (Exception e) {
                    log.error("出现异常：", e);
                }
            }
        }
    }

    // 数据读取
    private void read(SelectionKey key) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();
        channel.configureBlocking(false);
        // Up to 1024 bytes from a single read are handled as one message. No framing joins bytes
        // split over several reads or separates messages that arrive together.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        int recvCount;
        try {
            // Returns how many bytes arrived: 0 if none are ready, or -1 once the client has
            // closed its end.
            recvCount = channel.read(buffer);
        } catch (IOException e) {
            // A read error is treated as a dropped client. Closing the channel also cancels its
            // key, so select no longer reports it.
            log.debug(channel.getRemoteAddress() + "断开连接...");
            channel.close();
            log.debug("清除缓存...");
            buffer.clear();
            return;
        }
        // Only a positive count is a message; 0 and -1 both fall to the else branch and close the
        // connection.
        if (recvCount > 0) {
            String msg;
            // Only the recvCount bytes read are converted.
            byte[] data = Arrays.copyOf(buffer.array(), recvCount);
            // 判断消息类型
            switch (msgReceiveType) {
                case HEX:
                    msg = ConvertTools.byteToHexStr(data);
                    break;
                default:
                    msg = ConvertTools.bytesToStr(data);
                    break;
            }
            // Trimmed and upper-cased, so "ab12\r\n" becomes "AB12", then passed to the logic as
            // {"data":{"value":"AB12"}}.
            msg = msg.trim().toUpperCase();
            log.debug("服务端收到信息：" + msg);
            JSONObject params = new JSONObject();
            params.put("data", new JSONObject().put("value", msg));
            try {
                // A null result becomes the text "null" through String.valueOf.
                String result = String.valueOf(service.run(logicName, params));
                log.debug("服务端返回信息：" + result);
                byte[] sendMsgBytes;
                // 根据返回消息类型将消息转化为字节
                switch (msgSendType) {
                    case HEX:
                        sendMsgBytes = ConvertTools.hexStrToByte(result);
                        break;
                    case BASE64:
                        sendMsgBytes = ConvertTools.base64Decode(result.getBytes());
                        break;
                    case HEX_BASE64:
                        // HEX_BASE64 parses the result as hex and then base64-decodes those bytes.
                        sendMsgBytes = ConvertTools.base64Decode(ConvertTools.hexStrToByte(result));
                        break;
                    default:
                        sendMsgBytes = result.getBytes();
                        break;
                }
                ByteBuffer outBuffer = ByteBuffer.wrap(sendMsgBytes);
                // The reply goes back on the client's own connection, which stays open for its
                // next message.
                channel.write(outBuffer);
            } catch (Exception e) {
                log.error("出现异常：", e);
                log.debug("服务端主动断开连接...");
                // A failure in the logic, the encoding or the write closes only this client, and
                // the others stay connected.
                channel.close();
            }
        } else {
            log.debug("客户端请求断开连接...");
            channel.close();
        }
        log.debug("清除缓存...");
        buffer.clear();
    }

    @Override
    public void run() {
        initServer();
    }
}
