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
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.JSONObject;

@Deprecated
public class UdpServer extends Thread {
    private static Logger log = Logger.getLogger(UdpServer.class);

    private final String name;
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
        try {
            // 打开套接字
            DatagramChannel serverChannel = DatagramChannel.open();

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
            e.printStackTrace();
        }
    }

    private void listen() {
        log.debug("UDP服务端【" + name + "】的【" + port + "】端口启动成功！");
        // The loop has no exit condition; errors in one pass are logged and selection continues.
        while (true) {
            try {
                selector.select();
                Iterator<SelectionKey> ite = this.selector.selectedKeys().iterator();
                while (ite.hasNext()) {
                    SelectionKey key = ite.next();
                    // The key must be removed from the selected set, or the selector would report
                    // it again on the next pass.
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

        // A datagram longer than 512 bytes is cut off at 512 by receive; the rest is lost.
        ByteBuffer buffer = ByteBuffer.allocate(512);

        SocketAddress client;
        try {
            client = channel.receive(buffer);
        } catch (IOException e) {
            log.debug(channel.getRemoteAddress() + "断开连接...");
            channel.close();
            log.debug("清除缓存...");
            buffer.clear();
            // 不继续向下执行
            return;
        }

        // The whole 512-byte backing array is converted, not just the received length; trim later
        // strips the unused zero bytes in text mode. In HEX mode those zeros become trailing "00"
        // pairs that trim does not remove.
        byte[] data = buffer.array();
        String msg;
        switch (msgReceiveType) {
            case HEX:
                msg = ConvertTools.byteToHexStr(data);
                break;
            default:
                msg = ConvertTools.bytesToStr(data);
        }

        msg = msg.trim();

        log.debug("服务端收到信息：" + msg);

        JSONObject params = new JSONObject();
        params.put("data", new JSONObject().put("value", msg));

        try {
            // The reply is whatever the logic returns, turned into text; a null result becomes the
            // string "null", so the null check never skips a reply.
            String result = String.valueOf(service.run(logicName, params));
            log.debug("服务端返回信息：" + result);
            // 业务逻辑返回ok时，不应答
            if (result != null && !result.equals("ok")) {
                byte[] sendMsgBytes;
                switch (msgSendType) {
                    case HEX:
                        sendMsgBytes = ConvertTools.hexStrToByte(result);
                        break;
                    case BASE64:
                        sendMsgBytes = ConvertTools.base64Decode(result.getBytes());
                        break;
                    case HEX_BASE64:
                        // HEX_BASE64 first turns the hex text into bytes and then base64-decodes
                        // those bytes.
                        sendMsgBytes = ConvertTools.base64Decode(ConvertTools.hexStrToByte(result));
                        break;
                    default:
                        sendMsgBytes = result.getBytes();
                }
                ByteBuffer outBuffer = ByteBuffer.wrap(sendMsgBytes);
                channel.send(outBuffer, client);
            }
        } catch (Exception e) {
            log.error("出现异常：", e);
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        initServer();
    }
}
