/*
 * Wraps the CTWing IoT platform's HTTP API to send device commands, manage notification
 * subscriptions, and register or remove devices. Every business call goes through post(), which
 * picks credentials by the thread-local platform type. post() attaches a bearer token from
 * getAuthToken() and maps error responses into a common "msg"/"data" shape. Tokens and refresh
 * tokens are shared across threads and processes through Redis, keyed by appId. Fetching a token
 * runs under a Redis lock with a two-minute cooldown between attempts. Callers must call
 * setPlatformType on the current thread first; with no type set, the OC2 credentials and callback
 * URL are used.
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
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Has no instance fields; per-call context comes only from the thread-local platform type and from
 * Redis.
 */
@Component
public class CTWingApiService {
    /**
     * Public names for the error-code fields in a platform error entity; post() reads the same two
     * keys, "error_code" first and then "resultcode".
     */
    public static final String ERROR_PARAMS_KEY = "error_code";
    public static final String ERROR_PARAMS_KEY_2 = "resultcode";
    private static final String CTWING_HTTP_CLIENT_KEY = "ctwingApiClient";
    /**
     * Selects the AEP, OC or OC2 credentials and callback URL for calls made on this thread;
     * nothing here clears it, so a pooled thread keeps its last value.
     */
    private static final ThreadLocal<CTWingPlatformType> PLATFORM_TYPE_THREAD_LOCAL = new ThreadLocal<>();
    private static final String SELF_CERT_PWD = "<SELF_CERT_PASSWORD>";
    private static final String TRUST_CA_PWD = "<TRUST_CA_PASSWORD>";

    /**
     * Redis key prefixes, each completed with the appId. The third one stores the epoch-millis of
     * the last token attempt, not an expiry time.
     */
    private static final String CTWing_API_TOKEN_CACHE_KEY = "ctwingApiToken@";
    private static final String CTWing_API_REFRESH_TOKEN_CACHE_KEY = "ctwingApiRefreshToken@";
    private static final String CTWing_API_TOKEN_EXPIRE_TIME_CACHE_KEY = "ctwingApiTokenLastAttemptTime@";

    /**
     * Platform error codes compared against the error entity's code. AUTH_ERROR makes post() force
     * a new token and retry.
     */
    private static final String AUTH_ERROR = "1010005";
    /**
     * Any of these codes from CREATE_DEVICE means the node is already registered; regDevice
     * reports that as a distinct failure message.
     */
    private static final String DEVICE_BINDED_1 = "100416";
    private static final String DEVICE_BINDED_2 = "100426";
    private static final String DEVICE_BINDED_3 = "1104";
    /**
     * Any of these codes from REMOVE_DEVICE means the device is already gone; removeDevice treats
     * it as success.
     */
    private static final String DEVICE_CANCEL_BINDED_1 = "100403";
    private static final String DEVICE_CANCEL_BINDED_2 = "100418";

    private static final Logger LOGGER = Logger.getLogger(CTWingApiService.class);

    private static String getCTWingApiTokenRedisKey(String appid) {
        return CTWing_API_TOKEN_CACHE_KEY + appid;
    }
    private static String getCTWingApiRefreshTokenRedisKey(String appid) {
        return CTWing_API_REFRESH_TOKEN_CACHE_KEY + appid;
    }
    private static String getTokenLastAttemptTimeCacheKey(String appId) {
        return CTWing_API_TOKEN_EXPIRE_TIME_CACHE_KEY + appId;
    }

    /**
     * 初始化ssl 配置
     *
     */
    private static SSLConnectionSocketFactory initSslConfig() {
        // Builds a mutual-TLS socket factory: a PKCS12 client certificate with its key for the key
        // managers, and a JKS CA store for the trust managers. Both streams come from the
        // classpath and are closed by try-with-resources.
        try (InputStream isTrustCa = CTWingApiService.class.getResourceAsStream("/iot/ctwing_ca.jks");
             InputStream isSelfCert = CTWingApiService.class.getResourceAsStream("/iot/ctwing_CertwithKey.pkcs12");){
            // 客户端证书
            KeyStore selfCert = KeyStore.getInstance("pkcs12");
            selfCert.load(isSelfCert, SELF_CERT_PWD.toCharArray());
            // The key password must match the keystore password here, because the same char array
            // is used to load the store and unlock the key.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("sunx509");
            kmf.init(selfCert, SELF_CERT_PWD.toCharArray());

            // 信任的CA证书
            KeyStore caCert = KeyStore.getInstance("jks");
            caCert.load(isTrustCa, TRUST_CA_PWD.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("sunx509");
            tmf.init(caCert);

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            // Keeps the default hostname verifier, so the server certificate must also match the
            // URL host, not only chain to the CA.
            return new SSLConnectionSocketFactory(sc, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyManagementException exception) {
            // Every checked setup failure becomes unchecked, so post() fails with a
            // RuntimeException instead of returning an error JSON.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Returns null until setPlatformType runs on this thread; post() and sendInstruct then take
     * their OC2 branch.
     */
    public static CTWingPlatformType getPlatformType() {
        return PLATFORM_TYPE_THREAD_LOCAL.get();
    }

    public static void setPlatformType(CTWingPlatformType type) {
        PLATFORM_TYPE_THREAD_LOCAL.set(type);
    }

    /**
     * Parses the string as an integer code for CTWingPlatformType.toType; non-numeric input throws
     * NumberFormatException from Integer.valueOf.
     */
    public static void setPlatformType(String typeStr) {
        PLATFORM_TYPE_THREAD_LOCAL.set(CTWingPlatformType.toType(Integer.valueOf(typeStr)));
    }

    /**
     *
     * @param appid   接入应用唯一ID
     * @param secret  应用第三方秘钥
     * @return token字符串
     */
    private String requestGetToken(String appid, String secret) {
        // Gets an access token in two steps. AUTH yields only a refresh token, which is cached. A
        // recursive call then exchanges it through REFRESH_AUTH. A failed refresh deletes the
        // cached refresh token and recurses, which falls back to a full AUTH.
        RedisService redisService = RedisUtil.getInstance();
        JSONObject content = new JSONObject();
        content.put("appId", appid);
        content.put("secret", secret);
        String refreshTokenKey = getCTWingApiRefreshTokenRedisKey(appid);
        // A cached refresh token chooses the cheaper refresh path; otherwise the appId/secret pair
        // is sent.
        Object refreshToken = redisService.get(refreshTokenKey);
        if (refreshToken != null) {
            content.put("refreshToken", refreshToken);
            JSONObject result = post(IOTBusinessTypeEnum.REFRESH_AUTH, content, null);
            // post() puts "msg" on any failure (transport error or error entity), so this covers
            // both. Deleting the key first keeps the recursion from looping on the same stale
            // refresh token.
            if (result.has("msg")) {
                redisService.delete(refreshTokenKey);
                return requestGetToken(appid, secret);
            } else {
                // The access token is cached for 60 seconds less than the platform's lifetime. For
                // example, expiresIn 7200 gives a TTL of 7140, so a cached token is never used
                // right at its expiry.
                String newAccessToken = result.getString("accessToken");
                String newRefreshToken = result.getString("refreshToken");
                // token提前60秒失效
                redisService.set(getCTWingApiTokenRedisKey(appid), newAccessToken, result.getInt("expiresIn") - 60);
                // The refresh token is rewritten only when the platform rotated it. An unchanged
                // one keeps its existing Redis TTL rather than getting a fresh 86340 seconds (60 ×
                // 1439).
                if (!refreshToken.equals(newRefreshToken)) {
                    // 刷新token过期时间为23小时59分
                    redisService.set(refreshTokenKey, newRefreshToken, 60 * 1439L);
                }
                return newAccessToken;
            }
        } else {
            JSONObject result = post(IOTBusinessTypeEnum.AUTH, content, null);
            if (result.has("msg")) {
                // An error entity carries the detail in "error_desc"; a transport failure has no
                // "data", so the raw msg is used instead.
                Object data = result.opt("data");
                String msg;
                if (data != null) {
                    msg = new JSONObject(data.toString()).optString("error_desc");
                }
                else {
                    msg = result.optString("msg", null);
                }
                throw new ServiceException("天翼NB-IOT平台鉴权失败, appId: " + appid + ", error: " + msg);
            }
            else {
                // AUTH responses are only read for the refresh token; after caching it, the
                // recursive call takes the refresh branch to get the access token.
                String newRefreshToken = result.getString("refreshToken");
                // 刷新token过期时间为23小时59分
                redisService.set(refreshTokenKey, newRefreshToken, 60 * 1439L);
                // 刷新token获取accessToken
                return requestGetToken(appid, secret);
            }
        }
    }

    /**
     * 获取认证token（鉴权尝试后有2分钟冷却期，冷却期内只能使用缓存的token）
     * @param appid   接入应用唯一ID
     * @param secret  应用第三方秘钥
     * @param force   是否强制刷新Token，默认为false
     * @return token字符串
     */
    private String getAuthToken(String appid, String secret, boolean force) {
        // Returns the cached token when allowed; otherwise it locks on the token key and fetches.
        // The token is re-checked after the lock is taken because another holder may already have
        // refreshed it. The cooldown limits platform auth calls to one per two minutes per appId.
        RedisService redisService = RedisUtil.getInstance();
        String tokenKey = getCTWingApiTokenRedisKey(appid);
        // Shared by the pre-lock and in-lock checks; null means no live token in Redis.
        Supplier<String> getTokenByCache = ()-> {
            Object cachedToken = redisService.get(tokenKey);
            if (cachedToken != null) {
                LOGGER.info(appid + "获取缓存 token");
                return cachedToken.toString();
            }
            return null;
        };
        // With force, the cache is skipped both here and inside the lock, but the cooldown still
        // applies and may hand back the cached token.
        if (!force) {
            String tokenCache = getTokenByCache.get();
            if (tokenCache != null) {
                return tokenCache;
            }
        }
        // A one-element array lets the lambda pass its result out, since it cannot assign a local
        // variable.
        String[] resultToken = new String[]{null};
        try {
            // InterruptedException from the lock is rethrown unchecked; exceptions thrown inside
            // the lambda reach the caller through this call.
            redisService.lock(tokenKey, ()->{
                long now = System.currentTimeMillis();
                // 获取锁后再次判断是否有可用的token
                if (!force) {
                    String tokenCache = getTokenByCache.get();
                    if (tokenCache != null) {
                        resultToken[0] = tokenCache;
                        return;
                    }
                }
                String timeKey = getTokenLastAttemptTimeCacheKey(appid);
                Object lastTime = redisService.get(timeKey);
                // A missing timestamp counts as 0, so the first attempt is never in cooldown. For
                // example, last = 1000000 and now = 1090000 gives 90000 ms, under 120000, so only
                // the cache is consulted.
                long last = lastTime == null ? 0L : Long.parseLong(lastTime.toString());
                // 距离上次尝试获取token不足2分钟，取锁后获取缓存，如果仍无法获取则直接抛异常
                if ((now - last) < 2 * 60 * 1000) {
                    String tokenCache = getTokenByCache.get();
                    if (tokenCache != null) {
                        resultToken[0] =  tokenCache;
                    }
                    else {
                        // In cooldown with nothing cached, this fails right away rather than
                        // calling the platform again.
                        throw new RuntimeException(appid + ": 没有得到任何的Token，且处于鉴权冷却期，等待2分钟");
                    }
                }
                // 设置尝试获取token时间，如果获取不到设置两分钟冷却期
                else {
                    LOGGER.info("天翼NB-IOT平台：" + appid + "进行鉴权操作");
                    // The finally records the attempt time even when requestGetToken throws, so
                    // failed attempts also start the two-minute cooldown. The record lives 300
                    // seconds, longer than the cooldown.
                    try {
                        String newToken = requestGetToken(appid, secret);
                        resultToken[0] = newToken;
                    }
                    finally {
                        redisService.set(timeKey, String.valueOf(System.currentTimeMillis()), 60 * 5L);
                    }
                }
            });
        } catch (InterruptedException exception) {
            throw new RuntimeException(exception);
        }
        return resultToken[0];
    }

    /**
     * 获取认证token（鉴权尝试后有2分钟冷却期，冷却期内只能使用缓存的token）
     * @param appid   接入应用唯一ID
     * @param secret  应用第三方秘钥
     * @return token字符串
     */
    private String getAuthToken(String appid, String secret) {
        // Non-forcing form used for normal requests; the forced form is used only after an auth
        // error in post().
        return getAuthToken(appid, secret, false);
    }

    /**
     * 下发命令
     * @param serviceId 服务标识(透传时可以传空)
     * @param method    命令名称(透传时可以传空)
     * @param deviceId  设备编码
     * @param jo        下发内容(JsonObject类型或String类型都支持,如果参数是String则放到rawData字段里透传)
     * @return 返回结果
     */
    public JSONObject sendInstruct(String serviceId, String method, String deviceId, Object jo) {
        // Builds a command with a 0 expireTime and at most 3 retransmits, then posts it. It
        // returns {"code":0,"commandId":...} on success or {"code":-1,"msg":...} on any failure
        // post() reports.
        JSONObject content;
        CTWingPlatformType platformType = CTWingApiService.getPlatformType();
        // 透传服务
        if (jo instanceof String) {
            // A String payload becomes {"rawData": payload}; a JSONObject is sent as "paras"
            // unchanged.
            JSONObject object = new JSONObject();
            object.put("rawData", jo.toString());
            jo = object;
            // Raw data always uses service "RawData", except on AEP when the caller supplied a
            // serviceId.
            if (platformType != CTWingPlatformType.AEP || serviceId == null) {
                serviceId = "RawData";
            }
        }
        // 回调地址
        String callbackUrl;
        // The callback URL follows the same three-way platform choice as the credentials in
        // post(); an unset type falls to OC2.
        if (platformType == CTWingPlatformType.AEP) {
            callbackUrl = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_CALLBACK_URL.getValue());
        }
        else if (platformType == CTWingPlatformType.OC) {
            callbackUrl = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC_CALLBACK_URL.getValue());
        }
        else {
            callbackUrl = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC2_CALLBACK_URL.getValue());
        }
        // 最大重传次数
        Integer maxRetransmit = 3;
        // 构建下传参数
        JSONObject paramCommand = new JSONObject();
        paramCommand.put("serviceId", serviceId);
        paramCommand.put("method", method);
        paramCommand.put("paras", jo);
        content = new JSONObject();
        content.put("deviceId", deviceId);
        content.put("command", paramCommand);
        content.put("callbackUrl", callbackUrl);
        content.put("expireTime", 0);
        content.put("maxRetransmit", maxRetransmit);

        JSONObject response = post(IOTBusinessTypeEnum.SEND_COMMAND, content, null);
        JSONObject result = new JSONObject();
        // A null HTTP body gives an empty object with no "msg", so it is reported as success with
        // a null commandId.
        if (response.has("msg")) {
            result.put("code", -1).put("msg", response.get("msg"));
        }
        // 下发成功
        else {
            result.put("code", 0).put("commandId", response.get("commandId"));
        }
        return result;
    }

    /**
     * 订阅消息通知
     * @return 返回结果
     */
    public JSONObject subscribe(NotifyTypeEnum notifyTypeEnum, String callBackUrl) {
        // Registers the callback URL for one notification type. It returns the platform response,
        // or null after logging when post() reports an error.
        JSONObject content = new JSONObject();
        content.put("notifyType", notifyTypeEnum.getValue());
        content.put("callbackUrl", callBackUrl);
        JSONObject result = post(IOTBusinessTypeEnum.SUBSCRIPTIONS, content, null);
        if (result.has("msg")) {
            LOGGER.error("IOT接口调用错误！，信息：" + result);
            return null;
        } else {
            return result;
        }
    }

    /**
     * 删除所有的消息通知
     * @return 返回结果
     */
    public JSONObject deleteAllSubscribe() {
        // Sends an empty body to the subscriptions URL as a DELETE; null means the call failed and
        // was logged.
        JSONObject result = post(IOTBusinessTypeEnum.DELETE_ALL_SUBSCRIPTIONS, null, null);
        if (result.has("msg")) {
            LOGGER.error("IOT接口调用错误！，信息：" + result);
            return null;
        } else {
            return result;
        }
    }

    /**
     * 注册IOT设备
     *
     * @param nodeId 设备对应的物理id
     * @param name   设备名称
     * @return 返回结果
     */
    public JSONObject regDevice(String nodeId, String name) throws IOException {
        // Registers a CoAP device whose manufacturer, type and model come from configuration. On
        // success, "msg" holds the new deviceId; errors give code -1 with a reason.
        JSONObject content = new JSONObject();
        content.put("nodeId", nodeId);
        // The verify code is the node id itself, and timeout 0 is sent with it.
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
        // Uses the two-argument post, so no URL suffix is added for creation.
        JSONObject resultData = post(IOTBusinessTypeEnum.CREATE_DEVICE, content);
        // 说明有错误信息
        if (resultData.has("msg")) {
            // 请求异常时没有错误实体
            if (!resultData.has("data")) {
                // No "data" means a transport error or a response without an error entity, so only
                // the message is available.
                return result.put("code", -1).put("msg", "注册IOT设备失败：" + resultData.get("msg"));
            }
            // The entity is re-parsed from its string form, and "error_code" is required here; an
            // entity with only "resultcode" throws.
            JSONObject errorEntity = new JSONObject(resultData.get("data").toString());
            String errorKey = errorEntity.get("error_code").toString();
            if (DEVICE_BINDED_1.equals(errorKey) || DEVICE_BINDED_2.equals(errorKey) || DEVICE_BINDED_3.equals(errorKey)) {
                result.put("code", -1).put("msg", "尝试注册时已绑定");
            } else {
                result.put("code", -1).put("msg", "注册IOT设备失败：" + errorEntity);
            }
        } else {
            // A success response must contain "deviceId"; getString throws otherwise, including on
            // an empty null-body result.
            result.put("code", 0).put("msg", resultData.getString("deviceId"));
        }
        return result;
    }

    /**
     * 删除IOT设备
     * @param deviceId  设备在iot平台上的id
     * @return 返回结果
     */
    public JSONObject removeDevice(String deviceId) {
        // Deletes a device by appending its id to the device URL. Code 0 covers both a real delete
        // and a device that no longer exists, so repeated removals succeed.
        JSONObject result = new JSONObject();
        JSONObject resultData = post(IOTBusinessTypeEnum.REMOVE_DEVICE, null, deviceId);
        // 说明有错误信息
        if (resultData.has("msg")) {
            // 请求异常时没有错误实体
            if (!resultData.has("data")) {
                return result.put("code", -1).put("msg", "删除IOT设备失败：" + resultData.get("msg"));
            }
            JSONObject errorEntity = new JSONObject(resultData.get("data").toString());
            String code = errorEntity.get("error_code").toString();
            // Already-unbound codes count as success, keeping removal idempotent for callers.
            if (DEVICE_CANCEL_BINDED_1.equals(code) || DEVICE_CANCEL_BINDED_2.equals(code)) {
                //尝试删除时已经不存在
                result.put("code", 0).put("msg", "尝试删除时已不存在");
            } else {
                result.put("code", -1).put("msg", "删除IOT设备失败：" + errorEntity);
            }
        } else {
            result.put("code", 0).put("msg", "成功");
        }
        return result;
    }

    /**
     * Shortcut for requests that need no URL suffix.
     */
    private JSONObject post(IOTBusinessTypeEnum typeEnum, JSONObject contentObj) {
        return post(typeEnum, contentObj, null);
    }

    /**
     * 发送http请求
     * @param typeEnum 请求类别
     * @param contentObj 请求参数body
     * @param urlAppend  url拼接参数
     * @return 响应结果
     */
    private JSONObject post(IOTBusinessTypeEnum typeEnum, JSONObject contentObj, String urlAppend) {
        // Flow: pick credentials, build headers, choose URL and HTTP method, send, normalize
        // errors, then retry once with a new token on an auth error. A failed result keeps "msg",
        // and has "data" when the platform returned an error entity.
        String appid;
        String secret;
        // Platform type is read per call, so each thread can target a different platform.
        CTWingPlatformType platformType = getPlatformType();
        if (platformType == CTWingPlatformType.AEP) {
            appid = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_APIKEY);
            secret = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_SECRET);
        }
        else if (platformType == CTWingPlatformType.OC) {
            appid = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC_APIKEY);
            secret = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC_SECRET);
        }
        else {
            appid = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC2_APIKEY);
            secret = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC2_SECRET);
        }
        String header = null;
        String logHeader = null;
        String accessToken = null;
        // 不是请求token，所有的请求都要事先申请header头部
        if (typeEnum != IOTBusinessTypeEnum.AUTH) {
            // AUTH sends no header at all; REFRESH_AUTH gets only Content-Type; every other type
            // also triggers a token fetch and sends app_key with a Bearer token.
            JSONObject headerObj = new JSONObject();
            // 不是刷新token的请求，要先获取认证
            if (typeEnum != IOTBusinessTypeEnum.REFRESH_AUTH) {
                accessToken = getAuthToken(appid, secret);
                headerObj.put("app_key", appid);
                headerObj.put("Authorization", "Bearer " + accessToken);
            }
            // 普通请求要先添加ContentType
            headerObj.put("Content-Type", "application/json");
            // The real header is serialized before masking, so only the logged copy has the token
            // hidden.
            header = headerObj.toString();
            // 日志中不输出 token
            if (headerObj.has("Authorization")) {
                headerObj.put("Authorization", "Bearer ***");
            }
            logHeader = headerObj.toString();
        }
        String url = null;
        HttpRequestBase request = null;
        // urlAppend is used only by MODIFY_DEVICE and REMOVE_DEVICE, where it becomes the last
        // path segment.
        switch (typeEnum) {
            case AUTH:
                url = CTWingApi.getAuthUrl();
                request = new HttpPost();
                break;
            case REFRESH_AUTH:
                url = CTWingApi.getRefreshAuthUrl();
                request = new HttpPost();
                break;
            case CREATE_DEVICE:
                url = CTWingApi.getDeviceCreateUrl();
                request = new HttpPost();
                break;
            case MODIFY_DEVICE:
                url = CTWingApi.getDeviceUpdateUrl() + "/" + urlAppend;
                request = new HttpPost();
                break;
            case REMOVE_DEVICE:
                url = CTWingApi.getDeviceUpdateUrl() + "/" + urlAppend;
                request = new HttpDeleteWithBody();
                break;
            case SEND_COMMAND:
                url = CTWingApi.getSendInstructUrl();
                request = new HttpPost();
                break;
            case SUBSCRIPTIONS:
                url = CTWingApi.getSubscriptionsUrl();
                request = new HttpPost();
                break;
            case DELETE_ALL_SUBSCRIPTIONS:
                url = CTWingApi.getSubscriptionsUrl();
                request = new HttpDeleteWithBody();
                break;
        }
        // 根据http或https 使用不同的client对象
        CloseableHttpClient client;
        // https URLs use a pooled client stored under a fixed key and built with the mutual-TLS
        // factory; other URLs use the default client.
        if (url.startsWith("https")) {
            client = HttpConnectionPoolUtil.getHttpClient(CTWING_HTTP_CLIENT_KEY, initSslConfig());
        }
        else {
            client = HttpConnectionPoolUtil.getHttpClient();
        }
        // Callers may pass null; an empty object keeps the logging and the body serialization
        // below working.
        if (contentObj == null) {
            contentObj = new JSONObject();
        }
        // 鉴权请求的body和响应含有秘钥和token，不写入日志
        boolean authRequest = typeEnum == IOTBusinessTypeEnum.AUTH || typeEnum == IOTBusinessTypeEnum.REFRESH_AUTH;
        // Auth bodies contain the secret and refresh token, so they are masked in the log.
        String log = "api: " + url + "，header: " + logHeader + "，body: " + (authRequest ? "***" : contentObj);
        JSONObject result;
        try {

            String responseBody;
            if (typeEnum == IOTBusinessTypeEnum.AUTH) {
                // Only AUTH is sent form-url-encoded; the cast holds because AUTH always builds an
                // HttpPost. REFRESH_AUTH goes out as JSON.
                responseBody = HttpConnectionPoolUtil.requestFormUrlEncoded(url, contentObj, (HttpEntityEnclosingRequestBase)request, client);
            }
            else {
                responseBody = HttpConnectionPoolUtil.request(url, contentObj.toString(), header, request, client);
            }
            log = log + "，response: " + (authRequest && responseBody != null ? "***" : responseBody);
            // A null body returns an empty object at once, skipping the error mapping and the
            // retry below.
            if(responseBody == null) {
                return new JSONObject();
            }
            result = new JSONObject(responseBody);
            // Normalizes a platform "errorEntity" into the msg/data pair that all callers check.
            if (result.has("errorEntity")) {
                result.put("msg", "error");
                result.put("data", result.get("errorEntity"));
            }
        } catch (IOException exception) {
            // An I/O failure sets "msg" with no "data", so callers report it as a plain failure.
            result = new JSONObject();
            result.put("msg", exception.getMessage());
            log = log + "，response: " + exception.getMessage();
        } finally {
            LOGGER.info(log);
        }
        // Auth calls return raw results, so token errors inside requestGetToken never trigger the
        // forced-refresh retry, which would recurse into it.
        if (typeEnum != IOTBusinessTypeEnum.AUTH && typeEnum != IOTBusinessTypeEnum.REFRESH_AUTH) {
            if (result.has("msg")) {
                if (result.has("data")) {
                    String entity = result.get("data").toString();
                    JSONObject errorEntity = new JSONObject(entity);
                    String code;
                    // The entity code is read from "error_code" if present, else from
                    // "resultcode"; an entity with neither throws here.
                    if (errorEntity.has("error_code")) {
                        code = errorEntity.get("error_code").toString();
                    }
                    else {
                        code = errorEntity.get("resultcode").toString();
                    }
                    if (AUTH_ERROR.equals(code)) {
                        String auth = getAuthToken(appid, secret, true);
                        // 冷却期内仍是原 token 时不重试
                        if (auth != null && !auth.equals(accessToken)) {
                            // A retry happens only when a different token was obtained. During the
                            // cooldown the same token comes back, so there is no retry and no
                            // endless recursion.
                            return post(typeEnum, contentObj, urlAppend);
                        }
                    }
                }
                else {
                    // Failures without an entity gain code -1 and keep their message.
                    result.put("code", -1).put("msg", result.getString("msg"));
                }
            }
        }
        return result;
    }

}
