/*
 * Wraps the IoT platform's HTTP API in static helpers for registering and deleting devices and for
 * pushing commands, either to a device id or to an MQTT topic built from an IMEI. Registration and
 * deletion block and return the parsed JSON response, authenticating with a token that getHeader
 * builds from the caller's key. The command methods authenticate with an api-key header read from
 * configuration and send asynchronously, so the result they return is built locally. The only
 * shared state is the logger.
 */
package com.telvalia.webmeter.tools.iot.onenet;

import com.af.plugins.HttpAsyncConnectionPoolUtil;
import com.af.plugins.HttpConnectionPoolUtil;
import com.af.plugins.RestTools;
import com.telvalia.webmeter.enums.OnenetApiEnum;
import com.telvalia.webmeter.enums.WebmeterPropertiesIOTEnum;
import com.telvalia.webmeter.tools.WebMeterInfo;

import lombok.SneakyThrows;
import org.apache.http.client.methods.HttpPost;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class OnenetMQTTRestTools {

    private static final Logger LOGGER = Logger.getLogger(OnenetRestTools.class);


    /**
     * Posts obj as the JSON body through the synchronous pool and parses the response text into a
     * JSONObject; SneakyThrows lets checked exceptions from the request or the parsing escape
     * undeclared.
     */
    @SneakyThrows
    public static JSONObject createDevice(JSONObject obj, String APIKey) {
        String url = OnenetApiEnum.MQTTRegister_URL.getValue();
        JSONObject headers = getHeader(APIKey);
        return new JSONObject(HttpConnectionPoolUtil.request(url, obj.toString(), headers.toString(), new HttpPost()));
    }

    /**
     * 删除设备
     *
     * @param deviceId：删除设备的id号
     * @param APIKey：用户APIKey
     * @return 接口返回响应数据
     */
    @SneakyThrows
    public static JSONObject deleteDevice(String deviceId, String APIKey) {
        // The device id becomes the final path segment, for example id 42 gives DEVICE_URL +
        // "/42".
        String url = OnenetApiEnum.DEVICE_URL.getValue() + "/" + deviceId;
        JSONObject headers = getHeader(APIKey);
        return new JSONObject(RestTools.delete(url, null, headers));
    }

    @SneakyThrows
    public static JSONObject writeDeviceRes(String deviceId, String timeout, JSONObject body, String APIKey) {
        JSONObject params = new JSONObject();
        params.put("device_id", deviceId);
        // The query string always carries the fixed timeout value 86400.
        params.put("timeout", "86400");

        String url = RestTools.formatURL(OnenetApiEnum.MQTTCOMMAND_URL.getValue(), params);
        JSONObject headers = new JSONObject();
        headers.put("api-key", WebMeterInfo.getString(WebmeterPropertiesIOTEnum.ONE_NET_APIKEY));
        LOGGER.debug("请求的地址：" + url);
        LOGGER.debug("请求头：" + headers);
        LOGGER.debug("请求体：" + body);
        // Sent asynchronously; the response is not awaited
        HttpAsyncConnectionPoolUtil.request(url,body.toString(), headers.toString(), new HttpPost());
        // A constant errno 0 is returned whatever the server later answers.
        return new  JSONObject().put("errno", 0);
    }
    @SneakyThrows
    public static JSONObject writeDeviceRes2(String imei, JSONObject body) {
        JSONObject params = new JSONObject();
        // The topic embeds the IMEI, so IMEI 123 gives "hskj/hscq/123" before URL formatting.
        params.put("topic", "hskj/hscq/" + imei);

        String url = RestTools.formatURL(OnenetApiEnum.MQTTCOMMAND_URL2.getValue(), params);
        JSONObject headers = new JSONObject();
        headers.put("api-key", WebMeterInfo.getString(WebmeterPropertiesIOTEnum.ONE_NET_APIKEY));
        LOGGER.debug("请求的地址：" + url);
        LOGGER.debug("请求头：" + headers);
        LOGGER.debug("请求体：" + body);
        HttpAsyncConnectionPoolUtil.request(url, body.toString(), headers.toString(), new HttpPost());
        return new  JSONObject().put("errno", 0);
    }

    /**
     * Builds the Authorization header used by createDevice and deleteDevice, with a token that
     * getMQTTToken assembles from the given key.
     */
    private static JSONObject getHeader(String APIKey) throws Exception {
        JSONObject headers = new JSONObject();
        headers.put("Authorization", getMQTTToken.assembleToken(APIKey));
        return headers;
    }

}
