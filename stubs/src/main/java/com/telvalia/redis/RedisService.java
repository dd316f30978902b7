/*
 * 替身（stand-in）：宿主平台的 Redis 服务，经 Jedis 连接本机 Redis（地址为宿主设置）。
 */
package com.telvalia.redis;

import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.SetParams;

public class RedisService {

    /**
     * 锁的最长持有时间（秒）
     */
    private static final int LOCK_SECONDS = 30;

    protected final JedisPool pool;

    public RedisService(JedisPool pool) {
        this.pool = pool;
    }

    public Object get(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.get(key);
        }
    }

    /**
     * 保存值的文本，seconds 秒后过期
     */
    public void set(String key, Object value, int seconds) {
        try (Jedis jedis = pool.getResource()) {
            jedis.setex(key, seconds, String.valueOf(value));
        }
    }

    public void delete(String key) {
        try (Jedis jedis = pool.getResource()) {
            jedis.del(key);
        }
    }

    /**
     * 在 key 的分布式锁内执行 work，未取得锁时等待；连接只在每次取锁与释放时借用，等待与 work 期间不占用
     */
    public void lock(String key, Runnable work) throws InterruptedException {
        String lockKey = "lock:" + key;
        String owner = UUID.randomUUID().toString();
        while (!tryLock(lockKey, owner)) {
            Thread.sleep(50);
        }
        try {
            work.run();
        } finally {
            try (Jedis jedis = pool.getResource()) {
                if (owner.equals(jedis.get(lockKey))) {
                    jedis.del(lockKey);
                }
            }
        }
    }

    private boolean tryLock(String lockKey, String owner) {
        try (Jedis jedis = pool.getResource()) {
            return "OK".equals(jedis.set(lockKey, owner, SetParams.setParams().nx().ex(LOCK_SECONDS)));
        }
    }
}
