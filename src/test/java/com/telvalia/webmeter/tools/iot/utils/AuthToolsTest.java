/*
 * Checks the token cache of AuthTools through a subclass that counts fetches, so a cache hit shows
 * as an unchanged count. The cleanup deletes the Redis keys CountingToken@org1 and
 * CountingToken@Public, so a token cached by an earlier run cannot change the count.
 */
package com.telvalia.webmeter.tools.iot.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvalia.host.TestHost;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class AuthToolsTest {

    /**
     * 平台以子类提供取令牌的方法与平台名称
     */
    static class CountingAuth extends AuthTools<JSONObject> {
        int fetched;

        @Override
        protected AuthResult getToken(String orgId) {
            fetched++;
            // The token carries the org id and the fetch count, so each value shows which fetch
            // produced it.
            return new AuthResult(new JSONObject().put("token", orgId + "-" + fetched), 60);
        }

        @Override
        protected String getName() {
            return "Counting";
        }
    }

    @BeforeAll
    static void host() throws Exception {
        TestHost.get();
    }

    @AfterEach
    void clean() {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.del("CountingToken@org1", "CountingToken@Public");
        }
    }

    @Test
    void aCachedTokenIsNotFetchedAgainUntilRefreshed() throws Exception {
        CountingAuth auth = new CountingAuth();
        assertEquals("org1-1", auth.authorization("org1").getString("token"));
        assertEquals("org1-1", auth.authorization("org1").getString("token"));
        assertEquals(1, auth.fetched);

        auth.forceRefreshToken("org1");
        assertEquals("org1-2", auth.authorization("org1").getString("token"));
        // Without an org id the cache uses Public, and the count of 3 shows that this call fetched
        // its own token.
        assertEquals("Public-3", auth.authorization().getString("token"));
    }
}
