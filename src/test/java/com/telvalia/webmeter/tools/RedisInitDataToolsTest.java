package com.telvalia.webmeter.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvalia.host.TestHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import redis.clients.jedis.Jedis;

class RedisInitDataToolsTest {

    private final Jedis jedis = new Jedis("127.0.0.1", 6379);

    @BeforeEach
    void rows() throws Exception {
        JdbcTemplate jdbc = TestHost.jdbc();
        jdbc.update("DELETE FROM t_userfiles");
        jdbc.update("DELETE FROM t_userinfo");
        jdbc.update("INSERT INTO t_userfiles (f_user_id, f_userinfo_id, f_meternumber, f_meter_brand) VALUES "
                + "(31, '41', 'R1', 'demo'), (32, '42', 'R2', 'demo'), (33, '43', 'R3', 'other')");
        jdbc.update("INSERT INTO t_userinfo (f_userinfo_id, f_user_name) VALUES (41, '张三')");
        // Deleting the keys before each test as well stops hashes left by an earlier run from
        // satisfying the assertions.
        clean();
    }

    @AfterEach
    void clean() {
        for (String key : new String[]{"meter-31", "meter-32", "meter-33", "user-41", "user-42"}) {
            jedis.del(key);
        }
        WebMeterInfo.removeModuleName();
    }

    @Test
    void preloadsTheModulesMetersAndTheirUsers() throws Exception {
        TestHost.bean(RedisInitDataTools.class).redisInitDataTools();

        assertEquals("R1", jedis.hget("meter-31", "f_meternumber"));
        assertEquals("R2", jedis.hget("meter-32", "f_meternumber"));
        // Row 33 has brand other and is not preloaded.
        assertFalse(jedis.exists("meter-33"));
        assertEquals("张三", jedis.hget("user-41", "f_user_name"));
        // User 42 has a meter but no t_userinfo row, so no user hash is written for it.
        assertFalse(jedis.exists("user-42"));
    }

    @Test
    void aModuleWithoutIsRedisIsSkipped() throws Exception {
        // The demo properties are replaced with a file that lacks isRedis and then reloaded, which
        // makes the preload skip the module.
        TestHost.withResource("modules/demo/webmeter.properties", "meterBrandName=demo\n", WebMeterInfo::load);
        try {
            TestHost.bean(RedisInitDataTools.class).redisInitDataTools();
            assertFalse(jedis.exists("meter-31"));
        } finally {
            // Reloading the shipped files in finally keeps the replaced properties from reaching
            // later tests. The assertion after it confirms that demo has isRedis again.
            WebMeterInfo.load();
        }
        assertTrue(WebMeterInfo.has("demo", "isRedis"));
    }
}
