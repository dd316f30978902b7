/*
 * Tests the host's sync Timer and RestWebMeter against a fake remote meter system served over HTTP
 * on port 18092. Each test empties four tables, seeds rows in the states that sync steps pick up,
 * and registers recording versions of the follow-up logics. It then runs a Timer pass and checks
 * both what the server received per path and what each logic was handed. The server echoes the
 * posted rows, each tagged with a result field naming the path, so the tests can see which reply
 * reached which logic. The gate and arrived latches let a test hold a request in flight.
 */
package com.telvalia.webmeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telvalia.host.TestHost;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 同步任务：宿主创建的 Timer 与 RestWebMeter，远程表系统为本机 18092 端口上的替身
 */
class TimerTest {

    /**
     * Each of these logics is registered to record its parameters, and the first test expects
     * every one of them to be called once per pass.
     */
    private static final String[] FOLLOW_UP_LOGICS = {"AreaSync", "SyncFile", "SyncFileChange", "SyncFileMeter",
            "changeMeterPriceChange", "changeMeterTotalGas", "MeterFileChange", "openAccountPriceChange",
            "ValveControl", "ChargerMeter", "ChongzhengMeter", "bufeikoufei", "PriceChange", "StateChange",
            "StateChangeStop", "StateChangeCancell"};

    /**
     * Request bodies per path, in arrival order. The collections are concurrent because the HTTP
     * server runs its handler on its own threads, not on the test thread.
     */
    private final Map<String, List<Object>> received = new ConcurrentHashMap<>();
    /**
     * Paths whose requests get status 500, while still receiving the normal echoed body.
     */
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    /**
     * With a count of zero, requests pass through at once. A test swaps in a count-one latch to
     * block the handler, and volatile makes the handler thread see the swap.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Counted down by the first request that reaches the server, so a test can wait until a pass
     * is blocked inside a remote call.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    private HttpServer remote;
    private JdbcTemplate jdbc;

    @BeforeEach
    void start() throws Exception {
        jdbc = TestHost.jdbc();
        for (String table : new String[]{"t_userfiles", "t_area", "t_sellinggas", "t_stairprice"}) {
            // The tables are emptied rather than recreated because every test in the JVM shares
            // one database.
            jdbc.update("DELETE FROM " + table);
        }
        // 远程系统替身：记录收到的内容，应答由收到的行构造的数组
        remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 18092), 0);
        remote.createContext("/", exchange -> {
            arrived.countDown();
            try {
                // The handler waits here before reading the request, so while gate is held the
                // calling pass keeps waiting for its reply.
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The path without its leading slash names the step; for example /syncFile gives
            // syncFile.
            String path = exchange.getRequestURI().getPath().substring(1);
            String body = TestHost.read(exchange.getRequestBody());
            // A body is either a bare array of rows or an object whose row field holds the rows;
            // the reply is built from those rows either way.
            Object request = body.startsWith("[") ? new JSONArray(body) : new JSONObject(body);
            received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(request);
            JSONArray rows = request instanceof JSONArray ? (JSONArray) request : ((JSONObject) request).getJSONArray("row");
            JSONArray reply = new JSONArray();
            // Each reply element is a copy of a posted row with result set to the path; for
            // example {f_area_name:东区} comes back as {f_area_name:东区, result:createArea}.
            rows.forEach(row -> reply.put(new JSONObject(row.toString()).put("result", path)));
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            // The body is written even with status 500, so the client gets a complete error
            // response.
            exchange.sendResponseHeaders(failing.contains(path) ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        remote.start();
    }

    @AfterEach
    void stop() {
        remote.stop(0);
    }

    private void userFile(String meter, String column, String state) {
        // Inserts an archive row with only the meter number and one state column set. The column
        // name is concatenated into the SQL, so callers pass only fixed column names.
        jdbc.update("INSERT INTO t_userfiles (f_meternumber, " + column + ") VALUES (?, ?)", meter, state);
    }

    @Test
    void aPassPostsEachStepsRowsAndHandsTheReplyToItsLogic() throws Exception {
        // Only the area in state 未同步 is expected to be posted; the 已同步 area checks that areas
        // already synced are skipped.
        jdbc.update("INSERT INTO t_area (f_area_name, f_iot_state) VALUES ('东区', '未同步'), ('西区', '已同步')");
        // These four archive states each produce their own syncFile request, which is why four
        // syncFile requests are asserted.
        userFile("F1", "f_iot_state", "未建档");
        userFile("F2", "f_iot_state", "已变更");
        userFile("F3", "f_iot_state", "已换表");
        userFile("F4", "f_iot_state", "表具变更");
        userFile("P1", "f_price_state", "换表待调价");
        userFile("P2", "f_price_state", "开户待调价");
        userFile("G1", "f_gas_state", "换表待推送");
        userFile("V1", "f_valve_state", "待关阀");
        userFile("U1", "f_user_state", "待启用");
        userFile("U2", "f_user_state", "待禁用");
        userFile("U3", "f_user_state", "待注销");
        // Three sales are pending and the 已下发 row is already sent. Together with G1 they account
        // for the four chargesMeter requests.
        jdbc.update("INSERT INTO t_sellinggas (f_type, f_money, f_iot_state) VALUES "
                + "('充值', 10, '待下发'), ('冲正', 20, '待下发'), ('补费扣费', 30, '待下发'), ('充值', 40, '已下发')");
        // Together with P1 and P2, this stair price accounts for the three priceChange requests.
        jdbc.update("INSERT INTO t_stairprice (f_price_name, f_price, f_iot_state) VALUES ('一阶', 2.5, '待下发')");
        Map<String, List<JSONObject>> logics = TestHost.recordLogics(FOLLOW_UP_LOGICS);

        // The assertions below are read right after main returns, so they rely on the pass
        // finishing every step within this call.
        TestHost.bean(Timer.class).main();

        JSONArray areas = (JSONArray) received.get("createArea").get(0);
        assertEquals(1, areas.length());
        assertEquals("东区", areas.getJSONObject(0).getString("f_area_name"));
        // 档案同步的四步都发到 syncFile，行在 row 下
        List<Object> files = received.get("syncFile");
        assertEquals(4, files.size());
        assertEquals("1", ((JSONObject) files.get(0)).getString("refreshCache"));
        assertEquals("F1", ((JSONObject) files.get(0)).getJSONArray("row").getJSONObject(0).getString("f_meternumber"));
        // 换表累计气量、充值、冲正、补费扣费都发到 chargesMeter；三步调价发到 priceChange
        assertEquals(4, received.get("chargesMeter").size());
        assertEquals(3, received.get("priceChange").size());
        assertEquals(1, received.get("valveControl").size());
        assertEquals(3, received.get("customerStateChange").size());
        // One call per logic means each step sent one page and got one reply.
        for (String logic : FOLLOW_UP_LOGICS) {
            assertEquals(1, logics.get(logic).size(), logic);
        }
        // The all field holds the remote reply array, so its first element is the posted area
        // tagged with result createArea.
        JSONObject reply = logics.get("AreaSync").get(0).getJSONArray("all").getJSONObject(0);
        assertEquals("createArea", reply.getString("result"));
        assertEquals("东区", reply.getString("f_area_name"));
        assertEquals("一阶", logics.get("PriceChange").get(0).getJSONArray("all").getJSONObject(0).getString("f_price_name"));
        assertEquals("U3", logics.get("StateChangeCancell").get(0).getJSONArray("all").getJSONObject(0).getString("f_meternumber"));
    }

    @Test
    void stepsPageFiveHundredRowsAtATime() throws Exception {
        // seq_1_to_501 is a table from the MariaDB sequence engine yielding 1 to 501, so 501 areas
        // named 区1 to 区501 are created.
        jdbc.update("INSERT INTO t_area (f_area_name, f_iot_state) SELECT CONCAT('区', seq), '未同步' FROM seq_1_to_501");
        Map<String, List<JSONObject>> logics = TestHost.recordLogics(FOLLOW_UP_LOGICS);

        TestHost.bean(Timer.class).main();

        List<Object> pages = received.get("createArea");
        // 501 rows in pages of 500 give two requests, 500 rows and then the single row 区501, and
        // each page calls AreaSync once.
        assertEquals(2, pages.size());
        assertEquals(500, ((JSONArray) pages.get(0)).length());
        assertEquals("区1", ((JSONArray) pages.get(0)).getJSONObject(0).getString("f_area_name"));
        assertEquals("区501", ((JSONArray) pages.get(1)).getJSONObject(0).getString("f_area_name"));
        assertEquals(2, logics.get("AreaSync").size());
    }

    @Test
    void aFailingRequestStopsOnlyItsStep() throws Exception {
        jdbc.update("INSERT INTO t_area (f_area_name, f_iot_state) VALUES ('东区', '未同步')");
        userFile("F1", "f_iot_state", "未建档");
        // createArea gets status 500, although its body still lists the area.
        failing.add("createArea");
        Map<String, List<JSONObject>> logics = TestHost.recordLogics(FOLLOW_UP_LOGICS);

        TestHost.bean(Timer.class).main();

        assertEquals(1, received.get("createArea").size());
        // The failed step's logic is not called, yet the later file step still runs and calls
        // SyncFile.
        assertTrue(logics.get("AreaSync").isEmpty());
        assertEquals(1, logics.get("SyncFile").size());
    }

    @Test
    void aRequestClosesItsConnectionAlsoOnAnErrorReply() throws Exception {
        // A raw socket is used instead of HttpServer so the test can observe whether the client
        // closes the connection after an error reply.
        try (ServerSocket server = new ServerSocket(0)) {
            CompletableFuture<Integer> afterReply = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    StringBuilder request = new StringBuilder();
                    // Reads byte by byte until the header terminator followed by the empty-array
                    // body that valveState(new JSONArray()) sends; the loop expects exactly that
                    // body.
                    while (!request.toString().endsWith("\r\n\r\n[]")) {
                        request.append((char) in.read());
                    }
                    // Sends a complete 500 reply, then waits at most three seconds for the client
                    // to act.
                    socket.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 2\r\n\r\n[]".getBytes(StandardCharsets.UTF_8));
                    socket.setSoTimeout(3000);
                    // 客户端关闭连接时读到 -1
                    return in.read();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            RestWebMeter rest = new RestWebMeter();
            rest.setValveStateUrl("http://127.0.0.1:" + server.getLocalPort() + "/valveState");
            // An error status has to surface from valveState as a RuntimeException.
            assertThrows(RuntimeException.class, () -> rest.valveState(new JSONArray()));
            // If the client kept the connection open, the read would time out and get would throw
            // an ExecutionException instead of returning -1.
            assertEquals(-1, afterReply.get());
        }
    }

    @Test
    void aSecondPassDuringAPassReturnsAtOnce() throws Exception {
        jdbc.update("INSERT INTO t_area (f_area_name, f_iot_state) VALUES ('东区', '未同步')");
        Map<String, List<JSONObject>> logics = TestHost.recordLogics(FOLLOW_UP_LOGICS);
        // Holds the first pass inside its createArea request until finally counts the latch down.
        gate = new CountDownLatch(1);
        Timer timer = TestHost.bean(Timer.class);
        // The first pass runs on its own thread because it blocks on the gate.
        Thread first = new Thread(timer::main);
        first.start();
        try {
            // 第一次同步停在远程请求上时，第二次立即返回
            assertTrue(arrived.await(10, TimeUnit.SECONDS));
            // If this call waited for the first pass it would hang here, because the gate is
            // released only in finally.
            timer.main();
            assertTrue(first.isAlive());
            // No AreaSync call yet shows that the second call finished without running the step
            // itself.
            assertTrue(logics.get("AreaSync").isEmpty());
        } finally {
            // Releasing in finally keeps a failed assertion from leaving the first thread blocked
            // on the server.
            gate.countDown();
            first.join(10000);
        }
        assertFalse(first.isAlive());
        // Exactly one AreaSync call shows that only the first pass did the work.
        assertEquals(1, logics.get("AreaSync").size());
    }
}
