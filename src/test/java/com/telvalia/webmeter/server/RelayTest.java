/*
 * Drives the meter relay servers over real sockets: the host's TCP listener on 9001 and UDP
 * listener on 9002, plus TCP and UDP servers built directly on 19001 and 19002. Logic handlers
 * registered with LogicServer decide how each frame is answered, so each test can swap the
 * callback. The helpers retry connects and UDP sends because each server binds its port on its own
 * thread after it starts.
 */
package com.telvalia.webmeter.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telvalia.host.TestHost;
import com.telvalia.logic.LogicServer;
import com.telvalia.webmeter.enums.MsgTypeEnum;
import com.telvalia.webmeter.server.tcp.TcpServer;
import com.telvalia.webmeter.server.udp.UdpServer;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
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

    /**
     * Starting the host once brings up the listeners on 9001 and 9002 used by the tests.
     */
    @BeforeAll
    static void startHost() throws Exception {
        TestHost.get();
    }

    /**
     * Writes one frame and reads one reply of at most 64 bytes. It returns null when the server
     * closes the connection, and the 5 second timeout turns a missing reply into a
     * SocketTimeoutException.
     */
    private static byte[] exchange(Socket socket, byte[] frame) throws Exception {
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(frame);
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[64];
        int n = in.read(buffer);
        return n < 0 ? null : Arrays.copyOf(buffer, n);
    }

    private static Socket connect() throws Exception {
        return connect(9001);
    }

    /**
     * Up to 52 attempts 100 ms apart, about five seconds in all, before the last connect error is
     * rethrown.
     */
    private static Socket connect(int port) throws Exception {
        // 监听线程启动是异步的，连接前稍等
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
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
            // The default callback answers with 06 followed by the frame's own bytes.
            assertArrayEquals(new byte[]{0x06, 0x01, 0x02, (byte) 0xAB}, exchange(socket, new byte[]{0x01, 0x02, (byte) 0xAB}));
            // 报文本身末尾的零不随缓冲区的空白一起去掉
            assertArrayEquals(new byte[]{0x06, 0x01, 0x20, 0x00}, exchange(socket, new byte[]{0x01, 0x20, 0x00}));
        }
        // Re-registering tcpCallBack swaps the logic used for the following connections.
        LogicServer logicServer = TestHost.bean(LogicServer.class);
        logicServer.register("tcpCallBack", params -> {
            throw new IllegalStateException("逻辑失败");
        });
        try (Socket failing = connect()) {
            // The failing logic closes only this connection: read sees end of stream, exchange
            // returns null, and the next client is still served.
            assertEquals(null, exchange(failing, new byte[]{0x11}));
        }
        // The reply is AA followed by the hex text of the frame, sent back as bytes: 12 34 comes
        // back as AA 12 34.
        logicServer.register("tcpCallBack", params -> "AA" + params.getJSONObject("data").getString("value"));
        try (Socket next = connect()) {
            assertArrayEquals(new byte[]{(byte) 0xAA, 0x12, 0x34}, exchange(next, new byte[]{0x12, 0x34}));
        }
    }

    @Test
    void udpAnswersTheSenderAndOkMeansNoAnswer() throws Exception {
        // An ephemeral loopback port, so the server's reply comes back to this socket.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(1000);
            byte[] buffer = new byte[512];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            sendUntilAnswered(socket, "hello".getBytes(StandardCharsets.UTF_8), 9002, reply);
            // The host's UDP logic answers with ACK followed by the text it received.
            assertEquals("ACK hello", new String(buffer, 0, reply.getLength(), StandardCharsets.UTF_8));

            // No reply arrives for HEARTBEAT; the test name links this to an ok answer, so receive
            // times out after one second.
            send(socket, "HEARTBEAT");
            assertThrows(SocketTimeoutException.class, () -> socket.receive(reply));
        }
    }

    @Test
    void udpHexTakesOnlyTheDatagramAndServersReleaseTheirPortsWhenInterrupted() throws Exception {
        // This logic returns the frame's hex text unchanged.
        TestHost.bean(LogicServer.class).register("hexValue", params -> params.getJSONObject("data").getString("value"));
        // These servers use ports apart from the host's listeners; the UDP one is built with HEX
        // and STRING, so bytes 12 30 come back as the text 1230.
        TcpServer tcpServer = new TcpServer("hexValue", 19001, TestHost.bean(LogicServer.class), MsgTypeEnum.HEX, MsgTypeEnum.HEX);
        UdpServer udpServer = new UdpServer("hex", "hexValue", 19002, TestHost.bean(LogicServer.class), MsgTypeEnum.HEX, MsgTypeEnum.STRING);
        tcpServer.start();
        udpServer.start();
        // connect retries because this TCP server also binds on its own thread.
        try (Socket socket = connect(19001); DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            assertArrayEquals(new byte[]{0x12, 0x30}, exchange(socket, new byte[]{0x12, 0x30}));
            udp.setSoTimeout(1000);
            byte[] buffer = new byte[2048];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            // Only the two bytes of the datagram become hex, not the rest of the server's receive
            // buffer.
            sendUntilAnswered(udp, new byte[]{0x12, 0x30}, 19002, reply);
            assertEquals("1230", new String(buffer, 0, reply.getLength(), StandardCharsets.UTF_8));
        }
        // Interrupting is how the servers are stopped; each join waits up to five seconds.
        tcpServer.interrupt();
        udpServer.interrupt();
        tcpServer.join(5000);
        udpServer.join(5000);
        assertFalse(tcpServer.isAlive() || udpServer.isAlive());
        // Binding both ports again succeeds only if the servers released them.
        try (ServerSocket tcp = new ServerSocket(19001); DatagramSocket udp = new DatagramSocket(19002)) {
            assertEquals(19002, udp.getLocalPort());
        }
    }

    /**
     * 在套接字的接收超时内等不到应答就再发，最多 7 次：UDP 服务端在自己的线程里绑定端口，可能尚未绑定
     */
    private static void sendUntilAnswered(DatagramSocket socket, byte[] bytes, int port, DatagramPacket reply) throws Exception {
        for (int i = 0; ; i++) {
            send(socket, bytes, port);
            try {
                socket.receive(reply);
                return;
            } catch (SocketTimeoutException e) {
                if (i > 5) {
                    throw e;
                }
            }
        }
    }

    /**
     * Text datagrams always go to the host's UDP listener on 9002.
     */
    private static void send(DatagramSocket socket, String text) throws Exception {
        send(socket, text.getBytes(StandardCharsets.UTF_8), 9002);
    }

    private static void send(DatagramSocket socket, byte[] bytes, int port) throws Exception {
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), port));
    }
}
