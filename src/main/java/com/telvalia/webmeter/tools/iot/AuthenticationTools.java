/*
 * Gets platform access tokens, caches them in Redis, and builds the mutually authenticated TLS
 * client used for platform calls. getAuthToken picks the app credentials for the configured
 * platform mode. It returns a cached "<appId>_token" when one exists. Otherwise it enters
 * getWebAuthToken, which holds a JVM monitor and a Redis lock keyed by appId, checks the cache
 * again and calls requestGetToken. requestGetToken logs in with appId and secret to store a
 * refresh token, then recurses to trade that refresh token for an access token, so each new access
 * token comes from the refresh endpoint.
 */
package com.telvalia.webmeter.tools.iot;

import com.af.plugins.HttpConnectionPoolUtil;
import com.telvalia.redis.RedisUtil;
import com.telvalia.webmeter.enums.IOTBusinessTypeEnum;
import com.telvalia.webmeter.enums.WebmeterPropertiesIOTEnum;
import com.telvalia.webmeter.enums.platform.ExceptionEnum;
import com.telvalia.webmeter.exception.NorthApiException;
import com.telvalia.webmeter.tools.WebMeterInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 鉴权工具类
 */
public class AuthenticationTools {


    public static final String SELFCERTPWD = "<SELF_CERT_PASSWORD>";

    public static final String TRUSTCAPWD = "<TRUST_CA_PASSWORD>";
    private static final Logger LOGGER = Logger.getLogger(AuthenticationTools.class);
    /**
     * Declared volatile so that the double-checked locking in getHttpClient makes the fully built
     * client visible to other threads.
     */
    private static volatile CloseableHttpClient httpClient;

    /**
     * @return CloseableHttpClient httpClient
     */
    public static CloseableHttpClient getHttpClient() {
        // The unsynchronized test skips the lock once a client exists, and the inner test stops
        // two threads that both saw null from each building a pool. If initSslConfig throws, the
        // stack trace is printed, the field stays null and null is returned, so the next call
        // tries again.
        if (httpClient == null) {
            synchronized (AuthenticationTools.class) {
                if (httpClient == null) {
                    try {
                        httpClient = HttpConnectionPoolUtil.getHttpClient(initSslConfig());
                    } catch (NorthApiException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return httpClient;
    }

    private static JSONObject getAuthInfo() {
        // Mode 1 selects the AEP keys, mode 0 selects the OC keys, and any other value falls
        // through to the OC2 keys.
        int isAep = IotCommonTools.getIsAep();
        String appId;
        String secret;
        if (isAep == 1) {
            appId = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_APIKEY);
            secret = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_SECRET);
        } else if (isAep == 0) {
            appId = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC_APIKEY);
            secret = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC_SECRET);
        } else {
            appId = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC2_APIKEY);
            secret = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC2_SECRET);
        }
        JSONObject result = new JSONObject();
        result.put("appId", appId);
        result.put("secret", secret);
        return result;
    }

    /**
     * With force=true the cache read is skipped here and again inside getWebAuthToken, so a new
     * token is always requested. With force=false a cached token is returned without taking any
     * lock.
     */
    public static String getAuthToken(boolean force) {
        JSONObject authInfo = getAuthInfo();
        String appId = authInfo.getString("appId");
        String secret = authInfo.getString("secret");
        String token = getToken(appId, force);
        if (token != null) {
            return token;
        } else {
            return getWebAuthToken(appId, secret, force);
        }
    }

    public static String getAuthToken() {
        return getAuthToken(false);
    }

    /**
     * 请求获取token 接口
     *
     * @param appId  String
     * @param secret String
     * @return String 平台鉴权token
     */
    private static String requestGetToken(String appId, String secret) throws IOException {
        RedisUtil redisUtil = RedisUtil.getInstance();
        JSONObject content = new JSONObject();
        content.put("appId", appId);
        content.put("secret", secret);
        String refreshToken = getRefreshToken(appId);
        if (refreshToken != null) { // 有RefreshToken用RefreshToken获取Token
            LOGGER.info(appId + ":进行刷新鉴权操作");
            content.put("refreshToken", refreshToken);
            JSONObject result = IotCommonTools.post(IOTBusinessTypeEnum.REFRESH_AUTH, new HttpPost(), content, null);
            // A rejected refresh token is deleted from Redis and the method recurses. With no
            // refresh token stored, the recursive call takes the login branch.
            if (result.has("errorEntity")) { // RefreshToken错误/失效。
                redisUtil.delete(appId + "_refreshToken");
                return requestGetToken(appId, secret); // 重新获取Token服务。
            } else {
                String newAccessToken = result.getString("accessToken");
                String newRefreshToken = result.getString("refreshToken");
                // 应用级AccessToken提前60秒过期
                redisUtil.set(appId + "_token", newAccessToken, result.getInt("expiresIn") - 60);
                // The refresh token's TTL of 86340 seconds (24 hours less 60) is reset only when
                // the platform returns a different refresh token. An unchanged one keeps its
                // original expiry.
                if (!refreshToken.equals(newRefreshToken)) {
                    // 应用级RefreshToken提前60秒过期
                    redisUtil.set(appId + "_refreshToken", newRefreshToken, 3600L * 24 - 60);
                }
                return newAccessToken;
            }
        } else { // 无RefreshToken/RefreshToken过期用AppID和AppSecret获取Token及RefreshToken
            LOGGER.info(appId + ":进行鉴权操作");
            // Only the refresh token from the login response is stored. The recursive call then
            // finds it and exchanges it through the refresh branch, so this path makes two
            // requests. A login error becomes a RuntimeException that carries the response body.
            JSONObject result = IotCommonTools.post(IOTBusinessTypeEnum.AUTH, new HttpPost(), content, null);
            if (result.has("errorEntity")) {
                throw new RuntimeException(result.toString());
            } else {
                String newRefreshToken = result.getString("refreshToken");
                // 应用级RefreshToken提前60秒过期
                redisUtil.set(appId + "_refreshToken", newRefreshToken, 3600L * 24 - 60);
                return requestGetToken(appId, secret);
            }
        }
    }

    /**
     * A null return, either because of force or because Redis holds no "<appId>_token", tells the
     * caller to request a new token.
     */
    private static String getToken(String appId, boolean force) {
        if (force)
            return null;
        RedisUtil redisUtil = RedisUtil.getInstance();
        Object token = redisUtil.get(appId + "_token");
        if (token != null) {
            LOGGER.info(appId + ":获取现有token");
            return String.valueOf(token);
        }
        return null;
    }

    /**
     * synchronized serializes callers within this JVM, and syncLock on appId extends that to every
     * process sharing the Redis instance. Reading the cache again inside the lock lets a caller
     * that waited reuse the token the previous holder just stored. The one-element array carries
     * the result out of the lambda. It stays null if requestGetToken throws IOException.
     */
    public synchronized static String getWebAuthToken(String appId, String secret, boolean force) {
        RedisUtil redisUtil = RedisUtil.getInstance();
        final String[] newAccessToken = new String[1];

        redisUtil.syncLock(appId, 60, () -> {
            String token = getToken(appId, force);
            if (force) {
                LOGGER.info(appId + ":进行强制刷新鉴权操作");
            }
            if (token == null) {
                try {
                    newAccessToken[0] = requestGetToken(appId, secret);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                newAccessToken[0] = token;
            }
        });
        return newAccessToken[0];
    }

    private static String getRefreshToken(String appId) {
        RedisUtil redisUtil = RedisUtil.getInstance();
        Object token = redisUtil.get(appId + "_refreshToken");
        if (token != null) {
            return String.valueOf(token);
        }
        return null;
    }


    /**
     * 安全模式
     */
    protected static SSLConnectionSocketFactory initSslConfig() throws NorthApiException {

        // The PKCS12 client certificate and key feed the KeyManager used for client
        // authentication. The JKS CA store feeds the TrustManager that checks the server. Any
        // exception raised while loading or initializing is wrapped in NorthApiException with
        // CLIENT_SSL_CONFIG_ERROR.
        try (InputStream isTrustCa = SignalDeliveryTools.class.getResourceAsStream("/ca.jks");
             InputStream isSelfCert = SignalDeliveryTools.class.getResourceAsStream("/outgoing.CertwithKey.pkcs12")) {
            KeyStore selfCert = KeyStore.getInstance("pkcs12");
            selfCert.load(isSelfCert, SELFCERTPWD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("sunx509");
            kmf.init(selfCert, SELFCERTPWD.toCharArray());
            KeyStore caCert = KeyStore.getInstance("jks");
            caCert.load(isTrustCa, TRUSTCAPWD.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("sunx509");
            tmf.init(caCert);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // The default hostname verifier also requires the server certificate to match the host
            // being called.
            return new SSLConnectionSocketFactory(sc, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        } catch (Exception e) {
            throw new NorthApiException(ExceptionEnum.CLIENT_SSL_CONFIG_ERROR, e.getMessage());
        }

    }

}
