/*
 * Serves one UDP port on its own thread. run calls initServer, which binds a non-blocking
 * DatagramChannel, registers it for reads with selector and hands off to listen. listen blocks in
 * select and passes each readable key to read. read takes one datagram, turns its bytes into an
 * upper-cased string according to msgReceiveType, passes it as {"data":{"value":msg}} to the
 * LogicServer under logicName, and sends the result back to the sender's address, encoded
 * according to msgSendType. When listen returns on interrupt, or setup throws, initServer closes
 * the selector and the channel.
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

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * UDP服务器
 */
public class UdpServer extends Thread {

    private Selector selector;
    private int port;
    private LogicServer service;
    private String logicName;
    private MsgTypeEnum msgReceiveType;
    private MsgTypeEnum msgSendType;
    private static Logger log = Logger.getLogger(UdpServer.class);

    public UdpServer(String logicName, int port, LogicServer service, MsgTypeEnum msgReceiveType, MsgTypeEnum msgSendType) {
        this.logicName = logicName;
        this.port = port;
        this.service = service;
        this.msgReceiveType = msgReceiveType;
        this.msgSendType = msgSendType;
    }

    // 初始化服务器
    private void initServer() {
        DatagramChannel serverChannel = null;
        try {
            serverChannel = DatagramChannel.open();
            serverChannel.configureBlocking(false);
            serverChannel.socket().bind(new InetSocketAddress(port));
            // The selector is opened after the bind, so a port already in use leaves selector null
            // and only the channel is closed.
            selector = Selector.open();
            serverChannel.register(selector, SelectionKey.OP_READ);
            // listen returns when the thread is interrupted, which lets the finally block below
            // release the port at shutdown.
            listen();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 线程结束（绑定失败或被中断）时关闭通道与选择器，释放端口
            try {
                if (selector != null) {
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
    private void listen() {
        System.out.println("服务端【" + port + "】启动成功！");
        // Runs until interrupted: an exception is logged and the loop selects again, so one bad
        // datagram does not stop the port.
        while (!isInterrupted()) {
            try {
                selector.select();
                Iterator<SelectionKey> ite = selector.selectedKeys().iterator();
                while (ite.hasNext()) {
                    SelectionKey key = ite.next();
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

    // 数据读取
    private void read(SelectionKey key) throws IOException {
        DatagramChannel channel = (DatagramChannel) key.channel();
        channel.configureBlocking(false);
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        SocketAddress client;
        try {
            // Fills buffer from position 0 and returns the sender's address, which is where the
            // reply is sent.
            client = channel.receive(buffer);
        } catch (IOException e) {
            // The channel is this port's only one, so it stays open for the next datagram.
            log.error("UDP接收出现异常：", e);
            log.debug("清除缓存...");
            buffer.clear();
            return;
        }
        String msg;
        // Only the received bytes are converted. Longer datagrams are silently truncated to 1024
        // bytes.
        byte[] data = Arrays.copyOf(buffer.array(), buffer.position());
        // 判断消息类型
        switch (msgReceiveType) {
            case HEX:
                msg = ConvertTools.byteToHexStr(data);
                break;
            default:
                msg = ConvertTools.bytesToStr(data);
                break;
        }
        // Surrounding whitespace is dropped and letters are upper-cased, so " ab12\n" becomes
        // "AB12".
        msg = msg.trim().toUpperCase();
        log.debug("服务端收到信息：" + msg);
        JSONObject params = new JSONObject();
        // Builds the logic's input with the same shape for every datagram, e.g.
        // {"data":{"value":"AB12"}}.
        params.put("data", new JSONObject().put("value", msg));
        try {
            // String.valueOf turns a null result into the text "null", which is then encoded like
            // any other reply.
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
                    // HEX_BASE64 first parses result as hex and then base64-decodes those bytes,
                    // while BASE64 decodes the result's own bytes.
                    sendMsgBytes = ConvertTools.base64Decode(ConvertTools.hexStrToByte(result));
                    break;
                default:
                    sendMsgBytes = result.getBytes();
                    break;
            }
            ByteBuffer outBuffer = ByteBuffer.wrap(sendMsgBytes);
            // The reply goes out through the same channel to the address recorded by receive. A
            // failure in the logic, the encoding or the send is logged, and no reply is sent.
            channel.send(outBuffer, client);
        } catch (Exception e) {
            log.error("出现异常：", e);
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // The whole server life cycle runs on this thread, and the listener's start() lands here.
        initServer();
    }
}
