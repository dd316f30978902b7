package com.telvalia.webmeter.module.ticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telvalia.host.TestHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 机器人地址是代码中固定的 HTTPS 地址：本测试在单独的 JVM 中运行（见 pom.xml），
 * 以 jdk.net.hosts.file 把该主机名指向 127.0.0.1，在 443 端口用自签名证书起一个本机替身
 */
class SendDingMsgTest {

    /**
     * One password serves the keystore, the key entry, the trust store and the key manager.
     */
    private static final String PASSWORD = "changeit";

    /**
     * Runs the JDK's own keytool to create a 2048-bit RSA key pair valid for two days, whose
     * subject and subject alternative name match the robot host so hostname checks pass.
     */
    private static File keyStore() throws Exception {
        File file = new File("target/robot-test.jks");
        // 每次重新生成，证书只在测试期间有效
        if (!file.exists() || file.delete()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "robot", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=oapi.dingtalk.com", "-ext", "SAN=dns:oapi.dingtalk.com",
                    "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD, "-noprompt")
                    .inheritIO().start();
            // A nonzero keytool exit fails the test before any TLS setup.
            assertEquals(0, keytool.waitFor());
        }
        return file;
    }

    @Test
    void sendsTheMarkdownAndSwitchesToTheStandbyRobotOnAnError() throws Exception {
        File file = keyStore();
        // The same keystore acts as the client trust store, so HTTPS calls made inside send accept
        // the self-signed certificate; the properties must be set before the JVM's default SSL
        // context is first built.
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Server side only: key managers from the keystore, with default trust managers and
        // randomness.
        ssl.init(keys.getKeyManagers(), null, null);

        // Thread-safe lists, because the handler runs on server threads and the test thread reads
        // the lists afterwards.
        List<String> tokens = new CopyOnWriteArrayList<>();
        List<JSONObject> messages = new CopyOnWriteArrayList<>();
        // Binds port 443 on loopback, so a robot URL with no explicit port reaches this stub.
        HttpsServer robot = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        robot.setHttpsConfigurator(new HttpsConfigurator(ssl));
        robot.createContext("/robot/send", exchange -> {
            // The whole query string is kept; the checks below only look for STANDBY in it.
            String token = exchange.getRequestURI().getQuery();
            tokens.add(token);
            messages.add(new JSONObject(TestHost.read(exchange.getRequestBody())));
            // 默认机器人回答错误，备用机器人回答成功
            byte[] body = ("{\"errcode\": " + (token.contains("STANDBY") ? 0 : 310000) + "}").getBytes(StandardCharsets.UTF_8);
            // A known length lets the client read the body in one piece.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        robot.start();
        String reply;
        try {
            // The timestamp argument reappears, reformatted, in the markdown text checked below.
            reply = new SendDingMsg().send("GD001", "2020-04-27 09:50:00.0", "张三", "报修", "漏气", 0, null);
        } finally {
            // Stopped in finally so port 443 is released even when send throws.
            robot.stop(0);
        }
        // 备用机器人随后收到同一条消息，返回的是它的应答
        assertEquals(0, new JSONObject(reply).getInt("errcode"));
        // Exactly two posts were made: first the default robot, then the standby one.
        assertEquals(2, tokens.size());
        assertTrue(tokens.get(1).contains("STANDBY"), tokens.get(1));
        // The first post shows the message contents: the title, the reformatted time and the
        // at-all flag.
        JSONObject message = messages.get(0);
        assertEquals("新工单", message.getJSONObject("markdown").getString("title"));
        assertTrue(message.getJSONObject("markdown").getString("text").contains("2020年04月27 09:50:00"));
        assertTrue(message.getJSONObject("at").getBoolean("isAtAll"));
    }
}
