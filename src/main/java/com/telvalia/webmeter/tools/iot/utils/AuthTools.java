/*
 * Caches per-organization platform credentials in Redis under the platform name, "Token@" and the
 * organization id, using a shared "Public" id when none is given. authorization reads the cache
 * first, and only on a miss takes a Redis lock on the same key, rereads, and calls the subclass's
 * getToken, storing the value with its expiry. forceRefreshToken deletes the entry under the same
 * lock, so the next call fetches a new token. Cached strings are returned as JSON objects.
 */
package com.telvalia.webmeter.tools.iot.utils;

import com.telvalia.redis.RedisService;
import com.telvalia.redis.RedisUtil;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply getToken and getName; getName forms part of the cache key, so changing it
 * orphans existing entries.
 */
public abstract class AuthTools<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthTools.class);

    private static final String PUBLIC_ORG_NAME = "Public";

    protected abstract AuthResult getToken(String orgId) throws UnsupportedEncodingException;

    /**
     * 安全地鉴权
     *
     * @return 授权参数
     */
    @SuppressWarnings("unchecked")
    public final T authorization(String orgId) throws InterruptedException {
        RedisService redisService = RedisUtil.getInstance();
        if (orgId == null) {
            orgId = PUBLIC_ORG_NAME;
        }
        String key = getTokenCacheKey(orgId);
        T tokenObj = (T) redisService.get(key);
        if (tokenObj != null) {
            LOGGER.info("{}:获取现有token[{}]的结果:{}", getName(), key, tokenObj);
            // A value that Redis returns as a String is parsed into a JSONObject; the unchecked
            // cast means T must accept JSONObject here.
            if (tokenObj instanceof String) {
                return (T) new JSONObject(tokenObj.toString());
            }
            return tokenObj;
        }
        String finalOrgId = orgId;
        AtomicReference<T> response = new AtomicReference<>();
        redisService.lock(key, () -> {
            // Re-read inside the lock: another caller may have stored a token while this one
            // waited, which avoids a second getToken call.
            T newTokenObj = (T) redisService.get(key);
            if (newTokenObj != null) {
                LOGGER.info("{}:获取现有token[{}]的结果:{}", getName(), key, newTokenObj);
                if (newTokenObj instanceof String) {
                    response.set((T) new JSONObject(newTokenObj.toString()));
                } else {
                    response.set(newTokenObj);
                }
            } else {
                LOGGER.info("{}平台：{}:进行鉴权操作", getName(), key);
                AuthResult result;
                try {
                    result = getToken(finalOrgId);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
                LOGGER.info(result.value.getClass().getName());
                // expiresIn becomes the cache lifetime, so the entry disappears when the token's
                // stated validity ends.
                redisService.set(key, result.value, result.expiresIn);
                response.set(result.value);
            }
        });
        return response.get();
    }

    public final T authorization() throws InterruptedException {
        return authorization(null);
    }

    public final synchronized void forceRefreshToken(String orgId) throws InterruptedException {
        RedisService redisService = RedisUtil.getInstance();
        if (orgId == null) {
            orgId = PUBLIC_ORG_NAME;
        }
        String key = getTokenCacheKey(orgId);
        redisService.lock(key, () -> redisService.delete(key));
    }

    private String getTokenCacheKey(String orgId) {
        return getName() + "Token" + "@" + orgId;
    }

    protected abstract String getName();

    protected final class AuthResult {
        private final T value;
        private final Integer expiresIn;

        public AuthResult(T value, Integer expiresIn) {
            this.value = value;
            this.expiresIn = expiresIn;
        }
    }
}
