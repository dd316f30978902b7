/*
 * Maps each IoT-related key of webmeter.properties to a constant, covering AEP, OC, OneNET and
 * device settings. toType looks up a constant by its key string, and is reports whether a string
 * is one of these keys.
 */
package com.telvalia.webmeter.enums;

import java.util.stream.Stream;

/**
 * @Description: webmeter.properties针对于物联网相关配置枚举
 */
public enum WebmeterPropertiesIOTEnum implements PropertiesKeyValueEnum<String> {
    /**
     * 产品ID
     */
    AEP_PRODUCT_ID("aepProductId"),
    /**
     * 产品密钥
     */
    AEP_MASTER_KEY("aepMasterKey"),
    /**
     * 应用KEY
     */
    AEP_APP_KEY("aepAppKey"),
    /**
     * 应用密钥
     */
    AEP_APP_SECRET("aepAppSecret"),
    /**
     * AEP APIKEY
     */
    AEP_APIKEY("aepAPIKey"),
    /**
     * AEP SECRET
     */
    AEP_SECRET("aepSecret"),
    /**
     * AEP回调URL
     */
    AEP_CALLBACK_URL("AEPCallBackUrl"),
    /**
     * AEP APIURL
     */
    AEP_API_URL("aepUrl"),
    /**
     * OC当前信令接口APIKEY
     */
    OC_APIKEY("telecomAPIKey"),
    /**
     * OC当前信令接口SECRET
     */
    OC_SECRET("telecomSecret"),
    /**
     * OC当前信令接口回调URL
     */
    OC_CALLBACK_URL("telecomCallBackUrl"),

    /**
     * OC未来信令接口APIKEY
     */
    OC2_APIKEY("telecom2APIKey"),
    /**
     * OC未来信令接口SECRET
     */
    OC2_SECRET("telecom2Secret"),
    /**
     * OC未来信令接口APIURL
     */
    OC2_API_URL("telecom2Url"),
    /**
     * OC未来信令接口回调URL
     */
    OC2_CALLBACK_URL("telecom2CallBackUrl"),
    /**
     * 设备制造商ID
     */
    MANUFACTURER_ID("manuFacturerId"),
    /**
     * 设备制造商名字
     */
    MANUFACTURER_NAME("manuFacturerName"),
    /**
     * 设备类型
     */
    DEVICE_TYPE("deviceType"),
    /**
     * 设备型号
     */
    METER_MODEL("meterModel"),
    /**
     * onenet OBJECT ID
     */
    ONE_NET_OBJECT_ID("onenetObjectID"),
    /**
     * onenet OBJECT INST ID
     */
    ONE_NET_OBJECT_INST_ID("onenetObjectInstID"),
    /**
     * 资源ID
     */
    ONE_NET_RES_ID("onenetResID"),
    /**
     * onenet回调EncodingAESKey
     */
    ONE_NET_ENCODING_AES_KEY("onenetEncodingAESKey"),
    /**
     * onenetAPIKey
     */
    ONE_NET_APIKEY("onenetAPIKey"),
    /**
     * onenetProductId
     */
    ONE_NET_PRODUCT_ID("onenetProductId"),
    /**
     * onenetProductAccessKey
     */
    ONE_NET_PRODUCT_ACCESS_KEY("onenetProductAccessKey");


    /**
     * The key string for this constant. All constants have distinct keys, so a lookup can match at
     * most one constant.
     */
    private final String value;

    WebmeterPropertiesIOTEnum(String value) {
        this.value = value;
    }

    /**
     * Scans every constant and compares keys exactly, including case: "aepUrl" gives AEP_API_URL,
     * but "AEPUrl" gives null. A null argument also gives null, because equals(null) is false for
     * every key.
     */
    public static WebmeterPropertiesIOTEnum toType(String value) {
        return Stream.of(WebmeterPropertiesIOTEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    /**
     * 根据类型判空
     */
    public static boolean is(String value) {
        // True only for a string that exactly equals one of the listed keys.
        return toType(value) != null;
    }

    /**
     * Returns the property key, such as "onenetAPIKey", not the value configured for it.
     */
    @Override
    public String getValue() {
        return value;
    }
}
