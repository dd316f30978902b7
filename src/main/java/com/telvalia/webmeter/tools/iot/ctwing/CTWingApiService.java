/*
 * Wraps the IoT platform's HTTP API for registering and removing devices, sending commands and
 * managing subscriptions, picking credentials and callback URLs by a platform type kept per
 * thread. Every call goes through post, which resolves the appid and secret for the current
 * platform and gets a token from getAuthToken. getAuthToken uses the Redis cache, a Redis lock and
 * a two-minute cooldown before calling requestGetToken. post then sends the request, logs it with
 * secrets masked and reduces failures to a "msg"/"data" shape. Callers must set the platform type
 * on the current thread first, because post and sendInstruct read it. HTTPS calls share one lazily
 * built client that presents a client certificate.
 */
package com.telvalia.webmeter.tools.iot.ctwing;

import com.af.expression.exception.ServiceException;
import com.af.plugins.HttpConnectionPoolUtil;
import com.af.plugins.HttpDeleteWithBody;
import com.telvalia.redis.RedisService;
import com.telvalia.redis.RedisUtil;
import com.telvalia.webmeter.enums.CTWingPlatformType;
import com.telvalia.webmeter.enums.IOTBusinessTypeEnum;
import com.telvalia.webmeter.enums.NotifyTypeEnum;
import com.telvalia.webmeter.enums.WebmeterPropertiesIOTEnum;
import com.telvalia.webmeter.tools.WebMeterInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CTWingApiService {

    /**
     * 接口返回的异常key
     */
    public static final String ERROR_PARAMS_KEY = "error_code";
    /**
     * Fallback key that post reads from the error entity when error_code is absent.
     */
    public static final String ERROR_PARAMS_KEY_2 = "resultcode";

    /**
     * 平台线程变量
     */
    private static final ThreadLocal<CTWingPlatformType> PLATFORM_TYPE_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * Passwords for the PKCS12 client key store and the JKS trust store loaded in initSslConfig.
     */
    private static final String SELF_CERT_PWD = "<self-cert-password>";
    private static final String TRUST_CA_PWD = "<trust-ca-password>";

    /**
     * 缓存 TOKEN
     */
    private static final String CTWing_API_TOKEN_CACHE_KEY = "ctwingApiToken@";
    /**
     * Refresh-token key prefix; the appid is appended, so each application keeps its own refresh
     * token, cached for one day minus 60 seconds (86340 s).
     */
    private static final String CTWing_API_REFRESH_TOKEN_CACHE_KEY = "ctwingApiRefreshToken@";

    /**
     * Error code that post treats as an expired or rejected token: it forces re-authentication and
     * may retry the request.
     */
    private static final String AUTH_ERROR = "1010005";

    /**
     * 已有绑定关系
     */
    private static final String DEVICE_BINDED_1 = "100416";
    /**
     * Together with DEVICE_BINDED_1 and DEVICE_BINDED_3, create-device error codes that regDevice
     * reports as an existing binding rather than a generic failure.
     */
    private static final String DEVICE_BINDED_2 = "100426";
    private static final String DEVICE_BINDED_3 = "1104";

    /**
     * 已经取消绑定
     */
    private static final String DEVICE_CANCEL_BINDED_1 = "100403";
    /**
     * With DEVICE_CANCEL_BINDED_1, removal error codes that removeDevice turns into success
     * because the device is already gone.
     */
    private static final String DEVICE_CANCEL_BINDED_2 = "100418";


    private static final Logger LOGGER = LoggerFactory.getLogger(CTWingApiService.class);

    /**
     * Volatile is needed for the double-checked locking in getHttpClient, so other threads only
     * ever see a fully built client.
     */
    private static volatile CloseableHttpClient httpClient;

    /**
     * Builds the client with certificates on first use. The second null check inside the class
     * lock stops two concurrent first callers from building two pools. post uses it only for https
     * URLs.
     */
    private static CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (CTWingApiService.class) {
                if (httpClient == null) {
                    httpClient = HttpConnectionPoolUtil.getHttpClient(initSslConfig());
                }
            }
        }
        return httpClient;
    }

    private static String getCTWingApiTokenRedisKey(String appid) {
        return CTWing_API_TOKEN_CACHE_KEY + appid;
    }

    private static String getCTWingApiRefreshTokenRedisKey(String appid) {
        return CTWing_API_REFRESH_TOKEN_CACHE_KEY + appid;
    }

    /**
     * Builds a socket factory that presents the client certificate from the PKCS12 file and trusts
     * the CAs in the JKS file, both read from the classpath, with default hostname checks. Checked
     * exceptions are wrapped in RuntimeException, so a bad store fails the first https call.
     */
    private static SSLConnectionSocketFactory initSslConfig() {
        // 生成SSLContext
        try (InputStream isTrustCa = CTWingApiService.class.getResourceAsStream("/iot/ctwing_ca.jks");
             InputStream isSelfCert = CTWingApiService.class.getResourceAsStream("/iot/ctwing_CertwithKey.pkcs12")) {
            KeyStore selfCert = KeyStore.getInstance("pkcs12");// 证书
            selfCert.load(isSelfCert, SELF_CERT_PWD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("sunx509");
            kmf.init(selfCert, SELF_CERT_PWD.toCharArray());
            KeyStore caCert = KeyStore.getInstance("jks");// CA
            caCert.load(isTrustCa, TRUST_CA_PWD.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("sunx509");
            tmf.init(caCert);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return new SSLConnectionSocketFactory(sc, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException
                | CertificateException | UnrecoverableKeyException | KeyManagementException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取平台类型
     * @return CTWingPlatformType 平台类型
     */
    public static CTWingPlatformType getPlatformType() {
        return PLATFORM_TYPE_THREAD_LOCAL.get();
    }

    /**
     * 设置平台类型
     * @param type 天翼NB平台类型
     */
    public static void setPlatformType(CTWingPlatformType type) {
        PLATFORM_TYPE_THREAD_LOCAL.set(type);
    }

    /**
     * 设置平台类型
     * @param typeStr 天翼NB平台类型字符串
     */
    public static void setPlatformType(String typeStr) {
        // typeStr must be an integer string; Integer.valueOf throws NumberFormatException
        // otherwise, and CTWingPlatformType.toType maps the number.
        PLATFORM_TYPE_THREAD_LOCAL.set(CTWingPlatformType.toType(Integer.valueOf(typeStr)));
    }

    /**
     * Takes one of two paths. With a cached refresh token it calls REFRESH_AUTH and caches the
     * access token. Without one it calls AUTH, stores only the refresh token from that call, and
     * recurses so the refresh path yields the access token. Example with an empty cache: AUTH,
     * refresh token stored, recursive call, REFRESH_AUTH, access token cached.
     */
    private String requestGetToken(String appid, String secret) {
        RedisService redisService = RedisUtil.getInstance();
        //鉴权申请参数的封装
        JSONObject content = new JSONObject();
        content.put("appId", appid);
        content.put("secret", secret);
        //缓存refreshToken
        String refreshTokenKey = getCTWingApiRefreshTokenRedisKey(appid);
        Object refreshToken = redisService.get(refreshTokenKey);
        if (refreshToken != null) {
            content.put("refreshToken", refreshToken);
            //刷新token授权
            JSONObject result = post(IOTBusinessTypeEnum.REFRESH_AUTH, content, null);
            // For auth types post does no retry and marks failure only by "msg". Deleting the
            // refresh token makes the recursive call fall back to a full AUTH with appId and
            // secret.
            if (result.has("msg")) {
                // 刷新失败时清除 refreshToken，重新鉴权
                redisService.delete(refreshTokenKey);
                return requestGetToken(appid, secret);
            }
            String newAccessToken = result.getString("accessToken");
            String newRefreshToken = result.getString("refreshToken");
            // The cache entry is set to expire 60 seconds before the platform's expiry: expiresIn
            // 3600 gives a 3540-second TTL.
            redisService.set(getCTWingApiTokenRedisKey(appid), newAccessToken, result.getInt("expiresIn") - 60);
            // The refresh token is rewritten only when the platform returned a different one;
            // otherwise the cached entry keeps its original remaining TTL.
            if (!refreshToken.equals(newRefreshToken)) {
                redisService.set(refreshTokenKey, newRefreshToken, 60 * 60 * 24 - 60);
            }
            return newAccessToken;
        } else {
            JSONObject result = post(IOTBusinessTypeEnum.AUTH, content, null);
            if (result.has("msg")) {
                // post copies the platform's errorEntity into "data"; its error_desc is preferred,
                // and the plain "msg" text is used when there is no entity.
                Object data = result.opt("data");
                String msg;
                if (data != null) {
                    msg = new JSONObject(data.toString()).optString("error_desc");
                } else {
                    msg = result.optString("msg", null);
                }
                throw new ServiceException("天翼NB-IOT平台鉴权失败, appId: " + appid + ", error: " + msg);
            }
            String newRefreshToken = result.getString("refreshToken");
            redisService.set(refreshTokenKey, newRefreshToken, 60 * 60 * 24 - 60);
            return requestGetToken(appid, secret);
        }
    }

    /**
     * Holds the time in milliseconds of the last auth attempt for an appid, shared through Redis
     * by every thread and process using this cache.
     */
    private String getTokenLastAttemptTimeCacheKey(String appId) {
        return CTWing_API_TOKEN_CACHE_KEY + "LastAttemptTime" + appId;
    }

    /**
     * Returns the cached token unless force is set. Otherwise it takes a Redis lock on the token
     * key, checks the cache again and applies a two-minute cooldown since the last attempt. force
     * skips both cache checks but not the cooldown, so a forced call inside the cooldown returns
     * the cached token, possibly the same one.
     */
    private String getAuthToken(String appid, String secret, boolean force) {
        RedisService redisService = RedisUtil.getInstance();
        String key = getCTWingApiTokenRedisKey(appid);

        Supplier<String> getTokenByCache = () -> {
            //先查看缓存示否有token
            Object cachedToken = redisService.get(key);
            if (cachedToken != null) {
                LOGGER.info("{}:获取缓存 token", appid);
                return cachedToken.toString();
            }
            return null;
        };
        if (!force) {
            String tokenCache = getTokenByCache.get();
            if (tokenCache != null) {
                return tokenCache;
            }
        }

        // 分布式锁：同一个 appid 同一时间只允许请求 token 一次
        final String[] resultToken = {null};
        // A one-element array lets the lambda hand back its result, since locals captured by a
        // lambda must be effectively final.
        try {
            redisService.lock(key, () -> {
                long now = System.currentTimeMillis();
                if (!force) {
                    // Second check under the lock: another holder may have just stored a fresh
                    // token while this caller waited.
                    String tokenCache = getTokenByCache.get();
                    if (tokenCache != null) {
                        resultToken[0] = tokenCache;
                        return;
                    }
                }

                String timeKey = getTokenLastAttemptTimeCacheKey(appid);
                // A missing timestamp counts as 0, so the first attempt always passes. Example:
                // last attempt at t=0 ms and now at t=90000 ms gives 90000 < 120000, so only the
                // cache may answer.
                Object lastTime = redisService.get(timeKey);
                // 上次获取 token 时间
                long last = lastTime == null ? 0 : Long.parseLong(lastTime.toString());
                // 两次尝试间隔不足 2 分钟时，不再请求新 token，只使用缓存
                if (now - last < 1000 * 60 * 2) {
                    String tokenCache = getTokenByCache.get();
                    if (tokenCache != null) {
                        resultToken[0] = tokenCache;
                        return;
                    }
                    // In the cooldown with nothing cached this throws, and the RuntimeException
                    // reaches whoever called post.
                    throw new RuntimeException(appid + ": 没有得到任何的Token，且处于鉴权冷却期，等待2分钟");
                }
                LOGGER.info("天翼NB-IOT平台：{}进行鉴权操作", appid);
                try {
                    String newToken = requestGetToken(appid, secret);
                    resultToken[0] = newToken;
                }
                finally {
                    // Runs in finally so the attempt is recorded even when requestGetToken throws;
                    // a failing appid is retried at most every two minutes, and the key lapses
                    // after five.
                    redisService.set(timeKey, String.valueOf(System.currentTimeMillis()), 60 * 5);
                }
            });
        }
        catch (InterruptedException e) {
            // An interrupt while waiting for the lock is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return resultToken[0];
    }

    private String getAuthToken(String appid, String secret) {
        return getAuthToken(appid, secret, false);
    }

    /**
     * A String payload is wrapped as {"rawData": payload}, and serviceId becomes "RawData" unless
     * the platform is AEP and a serviceId was given; other payloads go out unchanged. The result
     * is {"code":0,"commandId":...} on success or {"code":-1,"msg":...}.
     */
    public JSONObject sendInstruct(String serviceId, String method, String deviceId, Object jo) {
        CTWingPlatformType platformType = getPlatformType();

        if (jo instanceof String) {
            JSONObject object = new JSONObject();
            object.put("rawData", jo.toString());
            jo = object;
            // 透传数据：非 AEP 平台或未指定 serviceId 时使用 RawData
            if (platformType != CTWingPlatformType.AEP || serviceId == null) {
                serviceId = "RawData";
            }
        }

        String callbackUrl;
        // AEP and OC have their own callback URLs; any other value, null included, takes the OC2
        // URL.
        if (platformType == CTWingPlatformType.AEP) {
            callbackUrl = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_CALLBACK_URL.getValue());
        } else if (platformType == CTWingPlatformType.OC) {
            callbackUrl = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC_CALLBACK_URL.getValue());
        } else {
            // OC2
            callbackUrl = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC2_CALLBACK_URL.getValue());
        }
        Integer maxRetransmit = 3;

        JSONObject paramCommand = new JSONObject();
        paramCommand.put("serviceId", serviceId);
        paramCommand.put("method", method);
        paramCommand.put("paras", jo);

        JSONObject content = new JSONObject();
        content.put("deviceId", deviceId);
        content.put("command", paramCommand);
        content.put("callbackUrl", callbackUrl);
        content.put("expireTime", 0);
        content.put("maxRetransmit", maxRetransmit);
        JSONObject response = post(IOTBusinessTypeEnum.SEND_COMMAND, content, null);
        JSONObject result = new JSONObject();
        // "msg" in the response is post's failure marker.
        if (response.has("msg")) {
            result.put("code", -1).put("msg", response.get("msg"));
        } else {
            result.put("code", 0).put("commandId", response.get("commandId"));
        }
        return result;
    }

    /**
     * Returns the raw platform response, or null after logging when post reports a failure.
     */
    public JSONObject subscribe(NotifyTypeEnum notifyTypeEnum, String callBackUrl) {
        JSONObject content = new JSONObject();
        content.put("notifyType", notifyTypeEnum.getValue());
        content.put("callbackUrl", callBackUrl);
        JSONObject result = post(IOTBusinessTypeEnum.SUBSCRIPTIONS, content, null);
        if (result.has("msg")) {
            LOGGER.error("IOT接口调用错误！，信息：{}", result);
            return null;
        }
        return result;
    }

    /**
     * Sends a DELETE to the subscriptions URL with an empty JSON body, since post replaces a null
     * body with {}.
     */
    public JSONObject deleteAllSubscribe() {
        JSONObject result = post(IOTBusinessTypeEnum.DELETE_ALL_SUBSCRIPTIONS, null, null);
        if (result.has("msg")) {
            LOGGER.error("IOT接口调用错误！，信息：{}", result);
            return null;
        }
        return result;
    }

    /**
     * The nodeId also serves as verifyCode; the manufacturer and model fields come from
     * configuration. On success the new deviceId is returned under "msg" with code 0. Failures
     * give code -1, and binding codes get their own message.
     */
    public JSONObject regDevice(String nodeId, String name) throws IOException {
        JSONObject content = new JSONObject();
        content.put("nodeId", nodeId);
        content.put("verifyCode", nodeId);
        content.put("timeout", 0);
        content.put("deviceName", name);
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("manufacturerId", WebMeterInfo.getString(WebmeterPropertiesIOTEnum.MANUFACTURER_ID));
        deviceInfo.put("manufacturerName", WebMeterInfo.getString(WebmeterPropertiesIOTEnum.MANUFACTURER_NAME));
        deviceInfo.put("deviceType", WebMeterInfo.getString(WebmeterPropertiesIOTEnum.DEVICE_TYPE));
        deviceInfo.put("model", WebMeterInfo.getString(WebmeterPropertiesIOTEnum.METER_MODEL));
        deviceInfo.put("protocolType", "CoAP");
        content.put("deviceInfo", deviceInfo);
        JSONObject result = new JSONObject();

        JSONObject resultData = post(IOTBusinessTypeEnum.CREATE_DEVICE, content);

        if (resultData.has("msg")) {
            // 请求异常时没有错误实体
            if (!resultData.has("data")) {
                // No "data" means the failure came from the transport or carried no errorEntity,
                // so only post's msg text is available.
                return result.put("code", -1).put("msg", "注册IOT设备失败：" + resultData.get("msg"));
            }
            JSONObject errorEntity = new JSONObject(resultData.get("data").toString());
            // org.json's get throws JSONException if the entity has no error_code.
            String errorKey = errorEntity.get(ERROR_PARAMS_KEY).toString();
            // 出现这些错误码时提示设备已绑定
            if (!(DEVICE_BINDED_1.equals(errorKey) || DEVICE_BINDED_2.equals(errorKey)
                    || DEVICE_BINDED_3.equals(errorKey))) {
                result.put("code", -1).put("msg", "注册IOT设备失败：" + errorEntity);
            } else {
                result.put("code", -1).put("msg", "尝试注册时已绑定");
            }
        } else {
            result.put("code", 0).put("msg", resultData.getString("deviceId"));
        }
        return result;
    }

    /**
     * Sends a DELETE to the device URL with deviceId appended as a path segment. A removal that
     * fails because the device is already unbound still reports code 0.
     */
    public JSONObject removeDevice(String deviceId) {
        JSONObject result = new JSONObject();
        JSONObject resultData = post(IOTBusinessTypeEnum.REMOVE_DEVICE, null, deviceId);

        if (resultData.has("msg")) {
            // 请求异常时没有错误实体
            if (!resultData.has("data")) {
                return result.put("code", -1).put("msg", "删除IOT设备失败：" + resultData.get("msg"));
            }
            JSONObject errorEntity = new JSONObject(resultData.get("data").toString());
            String code = errorEntity.get(ERROR_PARAMS_KEY).toString();
            // 出现这两个错误码时，设备不存在或已取消绑定，直接返回删除成功
            if (!(DEVICE_CANCEL_BINDED_1.equals(code) || DEVICE_CANCEL_BINDED_2.equals(code))) {
                result.put("code", -1).put("msg", "删除IOT设备失败：" + errorEntity);
            } else {
                result.put("code", 0).put("msg", "尝试删除时已不存在");
            }
        } else {
            result.put("code", 0).put("msg", "成功");
        }
        return result;
    }


    /**
     * Same as the three-argument post with no path suffix.
     */
    private JSONObject post(IOTBusinessTypeEnum typeEnum, JSONObject contentObj) {
        return post(typeEnum, contentObj, null);
    }

    /**
     * Picks credentials by the thread's platform type, adds token headers and maps the business
     * type to a URL and HTTP method. It sends the request and rewrites an errorEntity reply as
     * {"msg":"error","data":...}. Non-auth calls that fail with AUTH_ERROR force a new token and
     * call post again.
     */
    private JSONObject post(IOTBusinessTypeEnum typeEnum, JSONObject contentObj, String urlAppend) {
        CTWingPlatformType platformType = getPlatformType();
        String appid;
        String secret;
        if (platformType == CTWingPlatformType.AEP) {
            appid = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_APIKEY);
            secret = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_SECRET);
        } else if (platformType == CTWingPlatformType.OC) {
            appid = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC_APIKEY);
            secret = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC_SECRET);
        } else {
            // OC2
            appid = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC2_APIKEY);
            secret = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC2_SECRET);
        }

        String header = null;
        String logHeader = null;
        String accessToken = null;
        // AUTH sends no header and REFRESH_AUTH only a content type. They skip getAuthToken
        // because getAuthToken itself calls post with these types through requestGetToken.
        if (typeEnum != IOTBusinessTypeEnum.AUTH) {
            JSONObject headerObj = new JSONObject();
            if (typeEnum != IOTBusinessTypeEnum.REFRESH_AUTH) {
                accessToken = getAuthToken(appid, secret);// 获取token
                // 鉴权之外的接口需要在请求头中加入token以及应用的appID
                headerObj.put("app_key", appid);
                headerObj.put("Authorization", "Bearer " + accessToken);
            }
            headerObj.put("Content-Type", "application/json");
            header = headerObj.toString();
            // 日志中不输出 token
            if (headerObj.has("Authorization")) {
                // The masked value is put in after the real header was serialized, so only the log
                // copy hides the token.
                headerObj.put("Authorization", "Bearer ******");
            }
            logHeader = headerObj.toString();
        }

        String url = null;
        HttpRequestBase o = null;
        // urlAppend is used only by MODIFY_DEVICE and REMOVE_DEVICE, as the device id path
        // segment.
        switch (typeEnum) {
            case AUTH:
                url = CTWingApi.getAuthUrl();
                o = new HttpPost();
                break;
            case REFRESH_AUTH:
                url = CTWingApi.getRefreshAuthUrl();
                o = new HttpPost();
                break;
            case CREATE_DEVICE:
                url = CTWingApi.getDeviceCreateUrl();
                o = new HttpPost();
                break;
            case MODIFY_DEVICE:
                url = CTWingApi.getDeviceUpdateUrl() + "/" + urlAppend;
                o = new HttpPost();
                break;
            case REMOVE_DEVICE:
                url = CTWingApi.getDeviceUpdateUrl() + "/" + urlAppend;
                o = new HttpDeleteWithBody();
                break;
            case SEND_COMMAND:
                url = CTWingApi.getSendInstructUrl();
                o = new HttpPost();
                break;
            case SUBSCRIPTIONS:
                url = CTWingApi.getSubscriptionsUrl();
                o = new HttpPost();
                break;
            case DELETE_ALL_SUBSCRIPTIONS:
                url = CTWingApi.getSubscriptionsUrl();
                o = new HttpDeleteWithBody();
                break;
            default:
                break;
        }
        String responseBody;
        CloseableHttpClient client;
        // https URLs use the shared client with certificates; other URLs use the pool's default
        // client.
        if (url.startsWith("https")) {
            client = getHttpClient();
        } else {
            client = HttpConnectionPoolUtil.getHttpClient();
        }

        if (contentObj == null) {
            contentObj = new JSONObject();
        }
        JSONObject result;
        // 日志中不输出 secret 与 token
        JSONObject logBody = new JSONObject(contentObj.toString());
        if (logBody.has("secret")) {
            logBody.put("secret", "******");
        }
        if (logBody.has("refreshToken")) {
            logBody.put("refreshToken", "******");
        }
        // Auth responses carry tokens, so a non-null auth response is logged only as asterisks.
        boolean authRequest = typeEnum == IOTBusinessTypeEnum.AUTH || typeEnum == IOTBusinessTypeEnum.REFRESH_AUTH;
        String log = "api: " + url + "，header: " + logHeader + "，body: " + logBody;
        try {
            if (typeEnum == IOTBusinessTypeEnum.AUTH) {
                // AUTH is the only form-url-encoded call; the cast holds because every auth type
                // maps to an HttpPost.
                responseBody = HttpConnectionPoolUtil.requestFormUrlEncoded(url, contentObj, (HttpEntityEnclosingRequestBase) o, client);
            } else {
                responseBody = HttpConnectionPoolUtil.request(url, contentObj.toString(), header, o, client);
            }
            log += "，response: " + (authRequest && responseBody != null ? "******" : responseBody);
            // A null body returns an empty object with no "msg", skipping the error handling
            // below.
            if (responseBody == null) {
                return new JSONObject();
            }
            result = new JSONObject(responseBody);
            // Copying errorEntity into "data" and setting "msg" gives callers one failure shape to
            // test.
            if (result.has("errorEntity")) {
                result.put("msg", "error");
                result.put("data", result.get("errorEntity"));
            }
        } catch (IOException e) {
            // An I/O failure yields only "msg" with no "data", which callers report as a transport
            // error.
            result = new JSONObject();
            result.put("msg", e.getMessage());
            log += "，response: " + e.getMessage();
        } finally {
            // 记录所有请求的URL、报文和响应
            LOGGER.info(log);
        }

        // Error handling runs only for non-auth calls; requestGetToken deals with auth failures
        // itself.
        if (typeEnum != IOTBusinessTypeEnum.AUTH && typeEnum != IOTBusinessTypeEnum.REFRESH_AUTH && result.has("msg")) {
            if (result.has("data")) {
                String entity = result.get("data").toString();
                JSONObject errorEntity = new JSONObject(entity);
                String code;
                if (errorEntity.has(ERROR_PARAMS_KEY)) {
                    code = errorEntity.get(ERROR_PARAMS_KEY).toString();
                } else {
                    // 不存在 error_code 时取 resultcode
                    code = errorEntity.get(ERROR_PARAMS_KEY_2).toString();
                }
                // Example: a stale cached token gives 1010005. The forced call fetches a new
                // token, and the retry reads it from the cache through getAuthToken.
                if (AUTH_ERROR.equals(code)) {
                    // token 失效，强制重新鉴权
                    String auth = getAuthToken(appid, secret, true);
                    if (auth != null && !auth.equals(accessToken)) {
                        // 重新鉴权得到新 token 后重试本次请求；冷却期内仍是原 token 时不重试
                        return post(typeEnum, contentObj, urlAppend);
                    }
                }
            } else {
                // Failures without an entity get code -1 next to their msg text.
                result.put("code", -1).put("msg", result.getString("msg"));
            }
        }
        return result;
    }

}
