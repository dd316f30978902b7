/*
 * Builds full platform endpoint URLs by joining a mode-dependent base URL to fixed paths for
 * login, token refresh, device creation and update, commands and subscriptions. getUrl reads the
 * platform mode on each call, so every getter follows the current configuration.
 */
package com.telvalia.webmeter.tools.iot;

import com.telvalia.webmeter.enums.WebmeterPropertiesIOTEnum;
import com.telvalia.webmeter.tools.WebMeterInfo;

public class TelecomApi {
    private static final String BASE_URL = "https://device.api.ct10649.com:8743"; // 北向 URL

    /**
     * 北向接口认证：
     * 向 IoT 平台注册应用的 APIKey 及 Secret，以获得北向 Token。
     * AEP认证：
     * 域名:http://ag-api.ctwing.cn
     */


    private static final String AEP_URL = "http://ag-api.ctwing.cn"; // AEP URL

    private static final String AUTH_URL = "/iocm/app/sec/v1.1.0/login"; // 鉴权地址

    private static final String REFRESH_AUTH_URL = "/iocm/app/sec/v1.1.0/refreshToken"; // 刷新鉴权地址

    private static final String DEVICE_CREATE_URL = "/iocm/app/reg/v1.1.0/deviceCredentials"; // 创建设备地址

    private static final String DEVICE_UPDATE_URL = "/iocm/app/dm/v1.4.0/devices"; // 修改设备地址

    private static final String SEND_INSTRUCT_URL = "/iocm/app/cmd/v1.4.0/deviceCommands"; // 下发指令地址

    private static final String SUBSCRIPTIONS_URL = "/iocm/app/sub/v1.2.0/subscriptions"; // 订阅推送地址

    public static String getAuthUrl() {
        return getUrl() + AUTH_URL;
    }

    public static String getRefreshAuthUrl() {
        return getUrl() + REFRESH_AUTH_URL;
    }

    public static String getDeviceCreateUrl() {
        return getUrl() + DEVICE_CREATE_URL;
    }

    public static String getDeviceUpdateUrl() {
        return getUrl() + DEVICE_UPDATE_URL;
    }

    public static String getSendInstructUrl() {
        return getUrl() + SEND_INSTRUCT_URL;
    }

    public static String getSubscriptionsUrl() {
        return getUrl() + SUBSCRIPTIONS_URL;
    }

    /**
     * Mode 0 uses the fixed north-bound base. Mode 1 uses the configured AEP_API_URL when the key
     * is present and the built-in AEP base otherwise. Any other mode uses the configured
     * OC2_API_URL. Paths are appended unchanged and begin with "/", so a base ending in "/"
     * produces a double slash.
     */
    private static String getUrl() {
        if (IotCommonTools.getIsAep() == 0) return BASE_URL;
        else if (IotCommonTools.getIsAep() == 1) {
            // 支持配置AEP平台的baseURL
            if (WebMeterInfo.has(WebmeterPropertiesIOTEnum.AEP_API_URL)) {
                return WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_API_URL);
            }
            return AEP_URL;
        } else return WebMeterInfo.getString(WebmeterPropertiesIOTEnum.OC2_API_URL);
    }
}
