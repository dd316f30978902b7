/*
 * Feeds readings through saveExceptionArray and inspects the t_exception rows and pushed messages.
 * Each test starts with an empty t_exception table and no IOT_SY key in Redis, and Redis is
 * cleared again afterwards so alias strategies do not leak into other tests. A small HTTP server
 * on 18093 receives the pushes named in the Redis strategy. In every case here, the return value
 * is true exactly when the call put a record into alarm.
 */
package com.telvalia.webmeter.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telvalia.host.TestHost;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import redis.clients.jedis.Jedis;

/**
 * 告警检查：文件策略 webmeter/mainExceptions.json（电池电压低于 3.3，连续 2 次告警），再加 Redis IOT_SY 中按表别名配置的策略
 */
class AlarmStrategyServiceTest {

    private JdbcTemplate jdbc;
    private AlarmStrategyService service;

    @BeforeEach
    void clean() throws Exception {
        jdbc = TestHost.jdbc();
        jdbc.update("DELETE FROM t_exception");
        service = TestHost.bean(AlarmStrategyService.class);
        // Runs before each test as well, so a key left by an earlier run is gone too.
        cleanRedis();
    }

    @AfterEach
    void cleanRedis() {
        // A local Redis on the default port must be running.
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.del("IOT_SY");
        }
    }

    /**
     * Sends one reading for the demo alias to t_meteread with the given record id, meter and
     * battery voltage.
     */
    private boolean check(String dataId, String meter, double voltage) throws Exception {
        return service.saveExceptionArray("物联网表", "t_meteread", "demo",
                new JSONObject().put("id", dataId).put("f_meternumber", meter).put("f_voltage", voltage));
    }

    @Test
    void countsConsecutiveReadingsUntilTheAlarmAndClosesOnANormalOne() throws Exception {
        // 3.0 is below 3.3, so a record opens with state 0 and times 1, but with no alarm yet.
        assertFalse(check("r1", "M1", 3.0));
        Map<String, Object> record = jdbc.queryForMap("SELECT * FROM t_exception");
        assertEquals(0, record.get("f_alarm_state"));
        assertEquals(1, record.get("f_times"));
        assertEquals("电池电压", record.get("f_error_type"));

        // 第二次达到 f_alarm_times：同一条记录进入告警
        assertTrue(check("r2", "M1", 3.1));
        record = jdbc.queryForMap("SELECT * FROM t_exception");
        assertEquals(1, record.get("f_alarm_state"));
        assertEquals(2, record.get("f_times"));
        // The alarm message names the level taken from the strategy.
        assertTrue(record.get("f_error_msg").toString().contains("二级告警"), record.get("f_error_msg").toString());

        // 恢复正常：关闭记录
        assertFalse(check("r3", "M1", 3.6));
        record = jdbc.queryForMap("SELECT * FROM t_exception");
        assertEquals(2, record.get("f_alarm_state"));
        // State 2 marks the record as closed, and the record keeps the id of the reading that
        // cleared it.
        assertEquals("r3", record.get("f_eliminate_alarm_data_id"));
    }

    /**
     * Accepts requests on /push, appends each body and answers 200 with no body.
     */
    private static HttpServer push(StringBuilder pushed) throws Exception {
        HttpServer push = HttpServer.create(new InetSocketAddress("127.0.0.1", 18093), 0);
        push.createContext("/push", exchange -> {
            pushed.append(TestHost.read(exchange.getRequestBody()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        push.start();
        return push;
    }

    /**
     * Writes one strategy for the demo alias into IOT_SY, replacing any earlier value; pushes go
     * to the local stub using template 5 from f_push_params.
     */
    private static JSONObject pushedStrategy(String item, String compareType, Object value, int times) {
        JSONObject strategy = new JSONObject().put("id", 9).put("f_alarm_item", item)
                .put("f_compare_type", compareType).put("f_alarm_value", value).put("f_alarm_times", times).put("f_alarm_level", "1")
                .put("f_push_type", 0).put("f_push_params", "{\"templateId\": 5}").put("f_alarm_persons", "[\"张三\"]")
                .put("f_push_url", "http://127.0.0.1:18093/push");
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.set("IOT_SY", new JSONObject().put("demo", new JSONArray().put(strategy)).toString());
        }
        return strategy;
    }

    @Test
    void aliasStrategiesFromRedisAreCheckedAfterTheFileAndPushNewAlarms() throws Exception {
        StringBuilder pushed = new StringBuilder();
        HttpServer push = push(pushed);
        // With f_alarm_times 1, a single balance at or below 0 is enough to raise the alarm.
        pushedStrategy("f_balance", "<=", 0, 1);
        try {
            assertTrue(service.saveExceptionArray("物联网表", "t_meteread", "demo", new JSONObject()
                    .put("id", "r1").put("f_meternumber", "M2").put("f_voltage", 3.0).put("f_balance", -1)));
        } finally {
            push.stop(0);
        }
        List<Map<String, Object>> records = jdbc.queryForList("SELECT * FROM t_exception ORDER BY id");
        // The file strategy comes first (voltage, only counted), then the Redis one (balance,
        // alarmed at once).
        assertEquals(2, records.size());
        assertEquals("电池电压", records.get(0).get("f_error_type"));
        assertEquals(0, records.get(0).get("f_alarm_state"));
        assertEquals("剩余金额", records.get(1).get("f_error_type"));
        assertEquals(1, records.get(1).get("f_alarm_state"));
        JSONObject message = new JSONObject(pushed.toString());
        // The push names the new alarm record's id and the template id from f_push_params.
        assertEquals(records.get(1).get("id"), message.getInt("f_businessid"));
        assertEquals(5, message.getInt("f_templateid"));
    }

    @Test
    void anEqualityRuleMatchesANumberAndPushesWhenAnUpdateReachesTheAlarm() throws Exception {
        StringBuilder pushed = new StringBuilder();
        HttpServer push = push(pushed);
        // The compare value is the string "1" while the reading holds the number 1, and the two
        // must still match.
        pushedStrategy("f_valve_state", "=", "1", 2);
        JSONObject reading = new JSONObject().put("f_meternumber", "M3").put("f_voltage", 3.6).put("f_valve_state", 1);
        try {
            // put changes and returns the same object, so only the id differs between the two
            // calls; voltage 3.6 keeps the file strategy quiet.
            assertFalse(service.saveExceptionArray("物联网表", "t_meteread", "demo", reading.put("id", "r1")));
            // The second match reaches f_alarm_times 2, so the same record goes into alarm and is
            // pushed.
            assertTrue(service.saveExceptionArray("物联网表", "t_meteread", "demo", reading.put("id", "r2")));
        } finally {
            push.stop(0);
        }
        // queryForMap needs exactly one row, which shows both readings updated a single record.
        Map<String, Object> record = jdbc.queryForMap("SELECT * FROM t_exception");
        assertEquals(1, record.get("f_alarm_state"));
        assertEquals(record.get("id"), new JSONObject(pushed.toString()).getInt("f_businessid"));
    }
}
