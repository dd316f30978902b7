package com.telvalia.webmeter.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telvalia.host.TestHost;
import com.telvalia.logic.LogicServer;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 表计中继：经宿主注册的监听器（config/server 下的端口）与真实套接字
 */
class RelayTest {

    @BeforeAll
    static void startHost() throws Exception {
        TestHost.get();
    }

    private static byte[] exchange(Socket socket, byte[] frame) throws Exception {
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(frame);
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[64];
        int n = in.read(buffer);
        return n < 0 ? null : Arrays.copyOf(buffer, n);
    }

    private static Socket connect() throws Exception {
        // 监听线程启动是异步的，连接前稍等
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", 9001);
            } catch (java.net.ConnectException e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    void tcpRelaysHexAndAFailingLogicClosesOnlyItsClient() throws Exception {
        try (Socket socket = connect()) {
            assertArrayEquals(new byte[]{0x06, 0x01, 0x02, (byte) 0xAB}, exchange(socket, new byte[]{0x01, 0x02, (byte) 0xAB}));
        }
        LogicServer logicServer = TestHost.bean(LogicServer.class);
        logicServer.register("tcpCallBack", params -> {
            throw new IllegalStateException("逻辑失败");
        });
        try (Socket failing = connect()) {
            assertEquals(null, exchange(failing, new byte[]{0x11}));
        }
        logicServer.register("tcpCallBack", params -> "AA" + params.getJSONObject("data").getString("value"));
        try (Socket next = connect()) {
            assertArrayEquals(new byte[]{(byte) 0xAA, 0x12, 0x34}, exchange(next, new byte[]{0x12, 0x34}));
        }
    }

    @Test
    void udpAnswersTheSenderAndOkMeansNoAnswer() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(1000);
            byte[] buffer = new byte[512];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            for (int i = 0; ; i++) {
                send(socket, "hello");
                try {
                    socket.receive(reply);
                    break;
                } catch (SocketTimeoutException e) {
                    // 监听线程可能尚未绑定端口
                    if (i > 5) {
                        throw e;
                    }
                }
            }
            assertEquals("ACK hello", new String(buffer, 0, reply.getLength(), StandardCharsets.UTF_8));

            send(socket, "HEARTBEAT");
            assertThrows(SocketTimeoutException.class, () -> socket.receive(reply));
        }
    }

    private static void send(DatagramSocket socket, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 9002));
    }
}
