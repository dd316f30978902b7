/*
 * Runs WebMeterTimer's business passes for the demo module against seeded user files and
 * instructs. Logic calls are recorded by the host, and a local HTTP server on 18091 serves
 * readings. The checks cover which rows reach each logic, that one failing row does not stop the
 * others, how the sale version picks the sqlData entry, and that the callback queue hands each
 * message to its named logic. The module name in WebMeterInfo is cleared after every test.
 */
package com.telvalia.webmeter.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telvalia.host.TestHost;
import com.telvalia.logic.LogicServer;
import com.telvalia.webmeter.tools.WebMeterInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class WebMeterTimerTest {

    private JdbcTemplate jdbc;

    @BeforeEach
    void rows() throws Exception {
        // Only M1 and M4 are normal demo meters, and only M1 has an instruct waiting to be sent
        // for demo.
        jdbc = TestHost.jdbc();
        jdbc.update("DELETE FROM t_userfiles");
        jdbc.update("DELETE FROM t_instruct");
        jdbc.update("INSERT INTO t_userfiles (f_user_id, f_meternumber, f_meter_brand, f_table_state) VALUES "
                + "(1, 'M1', 'demo', '正常'), (2, 'M2', 'demo', '停用'), (3, 'M3', 'other', '正常'), (4, 'M4', 'demo', '正常')");
        jdbc.update("INSERT INTO t_instruct (f_meternumber, f_meter_brand, f_instruct_state) VALUES "
                + "('M1', 'demo', '待发送'), ('M4', 'demo', '已发送'), ('M3', 'other', '待发送')");
    }

    @AfterEach
    void clearModule() {
        WebMeterInfo.removeModuleName();
    }

    @Test
    void runsTheModuleBusinessListsOnSqlAndWebRows() throws Exception {
        // Serves a fixed two-reading array on /readings and records the query string of each
        // request.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 18091), 0);
        StringBuilder query = new StringBuilder();
        web.createContext("/readings", exchange -> {
            query.append(exchange.getRequestURI().getQuery());
            byte[] body = "[{\"reading\": 12}, {\"reading\": 13}]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        // Collects the parameters of each call to these four logics.
        Map<String, List<JSONObject>> calls = TestHost.recordLogics(
                "demoSaveReading", "demoSendInstruct", "demoSyncReading", "demoHeartbeat");
        WebMeterTimer timer = TestHost.bean(WebMeterTimer.class);
        try {
            // The four passes run in order, and the server is stopped in finally even if one of
            // them throws.
            timer.doSaveBusiness();
            timer.doSendBusiness();
            timer.doSendBusiness2();
            timer.doSendBusiness3();
        } finally {
            web.stop(0);
        }
        List<JSONObject> saved = calls.get("demoSaveReading");
        // Only the normal demo meters M1 and M4 are saved, in that order; stopped M2 and
        // other-brand M3 are left out.
        assertEquals(2, saved.size());
        assertEquals("M1", saved.get(0).getJSONObject("object").getString("f_meternumber"));
        assertEquals("M4", saved.get(1).getJSONObject("object").getString("f_meternumber"));
        assertEquals("demo", saved.get(0).getString("moduleName"));

        List<JSONObject> sent = calls.get("demoSendInstruct");
        // Only the pending demo instruct is sent; the one already sent and the other brand's are
        // skipped.
        assertEquals(1, sent.size());
        assertEquals("M1", sent.get(0).getJSONObject("object").getString("f_meternumber"));

        List<JSONObject> synced = calls.get("demoSyncReading");
        // One call for each element of the web array.
        assertEquals(2, synced.size());
        assertEquals(13, synced.get(1).getJSONObject("object").getInt("reading"));
        // The request to the web source carried the module's brand.
        assertEquals("brand=demo", query.toString());

        // The heartbeat runs once and carries the module name.
        assertEquals(1, calls.get("demoHeartbeat").size());
        assertTrue(calls.get("demoHeartbeat").get(0).has("moduleName"));
    }

    /**
     * sqlData is spliced into the JSON text as it is, so callers must pass a JSON object literal.
     */
    private static JSONObject business(String sqlData) {
        return new JSONObject("{\"name\": \"测试\", \"logicName\": \"testLogic\", \"data\": {}, \"sqlData\": " + sqlData + "}");
    }

    @Test
    void saleVersionChoosesSqlDataAndTheModuleBrandWins() throws Exception {
        Map<String, List<JSONObject>> calls = TestHost.recordLogics("testLogic");
        WebMeterTimer timer = TestHost.bean(WebMeterTimer.class);
        WebMeterInfo.setModuleName("demo");
        // 营收版本为 Vue_V3：只有 V3 的配置匹配；配置的 f_meter_brand 被模块的品牌覆盖
        timer.doBusiness("demo", "demo", "测试", business("{"
                + "\"V1\": {\"sqlName\": \"demoGetUserFiles\", \"sqlParams\": {\"f_table_state\": \"停用\"}},"
                + "\"v3$\": {\"sqlName\": \"demoGetUserFiles\", \"sqlParams\": {\"f_table_state\": \"{userFileState}\", \"f_meter_brand\": \"other\"}}}"));
        // Two calls, starting with M1, means the placeholder became the normal state and the brand
        // became demo, which selects M1 and M4.
        assertEquals(2, calls.get("testLogic").size());
        assertEquals("M1", calls.get("testLogic").get(0).getJSONObject("object").getString("f_meternumber"));

        // 没有匹配的版本，顶层也没有 sqlName：跳过该业务流程
        timer.doBusiness("demo", "demo", "测试", business(
                "{\"Vue_V1\": {\"sqlName\": \"demoGetUserFiles\", \"sqlParams\": {\"f_table_state\": \"正常\"}}}"));
        // The count is unchanged, so no row was run for this business.
        assertEquals(2, calls.get("testLogic").size());
    }

    @Test
    void aFailingLogicDoesNotStopTheOtherRows() throws Exception {
        Map<String, List<JSONObject>> calls = TestHost.recordLogics("seen");
        LogicServer logicServer = TestHost.bean(LogicServer.class);
        // Replaces testLogic with one that throws for M1 and forwards every other row to the
        // recorded logic named seen.
        logicServer.register("testLogic", params -> {
            String meter = params.getJSONObject("object").getString("f_meternumber");
            if ("M1".equals(meter)) {
                throw new IllegalStateException("逻辑失败");
            }
            return logicServer.run("seen", params);
        });
        WebMeterInfo.setModuleName("demo");
        TestHost.bean(WebMeterTimer.class).doBusiness("demo", "demo", "测试", business(
                "{\"sqlName\": \"demoGetUserFiles\", \"sqlParams\": {\"f_table_state\": \"正常\"}}"));
        // M4 still arrives after the logic failed for M1.
        assertEquals(1, calls.get("seen").size());
        assertEquals("M4", calls.get("seen").get(0).getJSONObject("object").getString("f_meternumber"));
    }

    @Test
    void callBackQueueRunsEachMessagesLogicAndDropsOnesWithoutLogicName() throws Exception {
        // Only the two messages that name a logic count down; the one without logicName is
        // dropped.
        CountDownLatch done = new CountDownLatch(2);
        Map<String, List<JSONObject>> calls = TestHost.recordLogics("callBackA", "callBackB");
        LogicServer logicServer = TestHost.bean(LogicServer.class);
        for (String name : new String[]{"callBackA", "callBackB"}) {
            logicServer.register(name, params -> {
                // The latch makes these adds visible to the test thread before the asserts read
                // them.
                calls.get(name).add(params);
                done.countDown();
                return "ok";
            });
        }
        // Messages are queued through the static add before the timer drains the queue.
        WebMeterCallBackTimer.add(new JSONObject().put("logicName", "callBackA").put("value", 1));
        WebMeterCallBackTimer.add(new JSONObject().put("value", 2));
        WebMeterCallBackTimer.add(new JSONObject().put("logicName", "callBackB").put("value", 3));
        TestHost.bean(WebMeterCallBackTimer.class).doBusiness();
        // Messages may be handled on other threads, so the test waits up to ten seconds for both.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1, calls.get("callBackA").get(0).getInt("value"));
        assertEquals(3, calls.get("callBackB").get(0).getInt("value"));
    }
}
