/*
 * Gets and caches an access token for the platform's authentication endpoint, using an HTTP client
 * that presents a client certificate over TLS. The static initializer builds one shared client
 * from initSslConfig. getAuthToken returns the token cached for the configured API key until 30
 * minutes have passed. Once that time is up, getWebAuthToken posts appId and secret as form
 * fields, reads accessToken from the JSON reply, and stores it with a timestamp in two concurrent
 * maps keyed by that API key.
 */
package com.telvalia.webmeter.tools.iot;

import com.af.plugins.HttpConnectionPoolUtil;
import com.telvalia.webmeter.enums.TelecomApiEnum;
import com.telvalia.webmeter.tools.WebMeterInfo;
import com.iotplatform.client.NorthApiException;
import com.iotplatform.client.dto.AuthOutDTO;
import com.iotplatform.constant.AuthConstant;
import com.iotplatform.constant.ExceptionEnum;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 对接电信平台服务器相关鉴权类
 *
 */
public class AuthenticationTools {

    /**
     * 日志对象
     */
    private static final Logger LOGGER = Logger.getLogger(AuthenticationTools.class);

    /**
     * Epoch milliseconds at which each API key's token was stored, read together with AOD to
     * decide expiry.
     */
    private static final Map<String, Long> STAMP = new ConcurrentHashMap<>();

    /**
     * Cached access token per API key, written alongside STAMP by getWebAuthToken.
     */
    private static final Map<String, String> AOD = new ConcurrentHashMap<>();

    /**
     * Token有效期（ms），30分钟
     */
    private static final Integer TOKEN_TIMEOUT_VALUE = 1800000;

    /**
     * Shared client; it stays null if SSL setup failed, and getHttpClient then retries setup on
     * its next call.
     */
    private static CloseableHttpClient httpClient;

    static {
        setHttpClient();
    }

    public static CloseableHttpClient getHttpClient(){
        if(httpClient == null){
            setHttpClient();
        }
        return httpClient;
    }

    /**
     * A NorthApiException from initSslConfig is printed and leaves httpClient unchanged.
     */
    private static synchronized void setHttpClient(){
        try {
            httpClient = HttpConnectionPoolUtil.getHttpClient(initSslConfig());
        } catch (NorthApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取鉴权Token，未过期时使用缓存的Token。
     *
     * @return Token，获取失败时为null
     */
    public static String getAuthToken() {
        long current = System.currentTimeMillis();
        String apiKey = WebMeterInfo.getString("telecomAPIKey");
        String accessToken = AOD.get(apiKey);
        Long stampValue = STAMP.get(apiKey);
        // A token is refreshed when either map lacks the key or it is at least 30 minutes old;
        // stored at t=0, a call at t=1,799,999 ms reuses it, one at t=1,800,000 refreshes.
        if (accessToken == null || stampValue == null || current - stampValue >= TOKEN_TIMEOUT_VALUE) {
            //调用鉴权接口重新获取
            try {
                return getWebAuthToken();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LOGGER.info(apiKey + ":获取现有token");
            return accessToken;
        }
        // Reached only when the refresh threw IOException.
        return null;
    }

    /**
     * 调用鉴权接口获取新的Token并缓存
     *
     * @return 新的Token
     * @throws IOException
     */
    private static String getWebAuthToken() throws IOException {

        String appId = WebMeterInfo.getString("telecomAPIKey");
        String secret = WebMeterInfo.getString("telecomSecret");

        LOGGER.info(appId + ":进行鉴权操作");

        Map<String, String> paramCommand = new HashMap<>(2);

        paramCommand.put("appId", appId);
        paramCommand.put("secret", secret);

        // If the JSON reply has no accessToken, getString throws a JSONException, which
        // getAuthToken does not catch.
        String responseBody = HttpConnectionPoolUtil.requestFormUrlEncoded(TelecomApiEnum.AUTH_URL.getValue(), paramCommand, new HttpPost(), getHttpClient());
        AuthOutDTO authOutDTO = new AuthOutDTO();
        JSONObject authJson = new JSONObject(responseBody);
        authOutDTO.setAccessToken(authJson.getString("accessToken"));
        String newAccessToken = authOutDTO.getAccessToken();
        AOD.put(appId, newAccessToken);
        // The stamp is taken after the reply arrives, so the 30-minute window counts from receipt.
        STAMP.put(appId, System.currentTimeMillis());
        return newAccessToken;
    }


    /**
     * 初始化ssl配置 含证书
     *
     * @return
     * @throws NorthApiException
     */
    protected static SSLConnectionSocketFactory initSslConfig() throws NorthApiException {
        // Both stores load as classpath resources through SignalDeliveryTools's class, and
        // try-with-resources closes them on every path.
        try (InputStream isTrustCa = SignalDeliveryTools.class.getResourceAsStream("/ca.jks");
             InputStream isSelfCert = SignalDeliveryTools.class.getResourceAsStream("/outgoing.CertwithKey.pkcs12")) {

            KeyStore selfCert = KeyStore.getInstance("pkcs12");
            selfCert.load(isSelfCert, AuthConstant.SELFCERTPWD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory
                .getInstance("sunx509");
            // The PKCS#12 store supplies the client certificate and private key presented in the
            // handshake.
            kmf.init(selfCert, AuthConstant.SELFCERTPWD.toCharArray());

            KeyStore caCert = KeyStore.getInstance("jks");
            caCert.load(isTrustCa, AuthConstant.TRUSTCAPWD.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory
                .getInstance("sunx509");
            // The JKS store holds the CA certificates used to verify the server.
            tmf.init(caCert);

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return new SSLConnectionSocketFactory(sc, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        } catch (Exception e) {
            // A wrong password, bad store format or unavailable algorithm all surface as
            // CLIENT_SSL_CONFIG_ERROR.
            throw new NorthApiException(ExceptionEnum.CLIENT_SSL_CONFIG_ERROR, e.getMessage());
        }
    }

}
