/*
 * 替身（stand-in）：宿主平台的 Redis 工具，单例，由宿主以本机 Redis 地址初始化。
 */
package com.telvalia.redis;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class RedisUtil extends RedisService {

    private static RedisUtil instance;

    private RedisUtil(JedisPool pool) {
        super(pool);
    }

    /**
     * 宿主启动时调用
     */
    public static synchronized void init(String host, int port) {
        instance = new RedisUtil(new JedisPool(host, port));
    }

    public static RedisUtil getInstance() {
        return instance;
    }

    /**
     * 以 JSON 对象的每个键值写入 Redis 哈希
     */
    public void setHash(String key, JSONObject value) {
        Map<String, String> hash = new HashMap<>();
        value.keySet().forEach(field -> hash.put(field, String.valueOf(value.get(field))));
        try (Jedis jedis = pool.getResource()) {
            jedis.hset(key, hash);
        }
    }
}
