/*
 * Sends device commands to the AEP platform and creates or deletes devices there through its SDK
 * clients, reading the product ID, master key, app key and secret from WebMeterInfo. sendCommand
 * checks the value type against the protocol and mode and wraps it as "content".
 * sendCommandByProfile wraps the value in a "command" object. Both pass the body to
 * sendCommandAction, which adds device, operator, product and ttl fields, runs the SDK call given
 * as a lambda, and reduces a code-0 response to its code and commandId. SDK clients are cached per
 * app key in a static map shared by every instance.
 */
package com.telvalia.webmeter.tools.iot.aep;

import com.af.expression.exception.ServiceException;
import com.af.plugins.JsonTools;
import com.telvalia.webmeter.tools.WebMeterInfo;
import com.ctg.ag.sdk.biz.AepDeviceCommandClient;
import com.ctg.ag.sdk.biz.AepDeviceCommandLwmProfileClient;
import com.ctg.ag.sdk.biz.AepDeviceManagementClient;
import com.ctg.ag.sdk.biz.aep_device_command.CreateCommandRequest;
import com.ctg.ag.sdk.biz.aep_device_command_lwm_profile.CreateCommandLwm2mProfileRequest;
import com.ctg.ag.sdk.biz.aep_device_management.CreateDeviceRequest;
import com.ctg.ag.sdk.biz.aep_device_management.DeleteDeviceRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * AEP平台服务
 */
@Component
public class AEPApiService {
    /**
     * Holds one client bundle per app key for the life of the class. Entries are never removed.
     */
    private static final Map<String, AEPClientMapItem> AEP_CLIENT_MAP_ITEM_MAP = new ConcurrentHashMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(AEPApiService.class);

    /**
     * Clients are built the first time an app key is seen. The secret always comes from
     * configuration rather than from the argument, so a cached key keeps the secret that was read
     * when it was first built.
     */
    private AEPClientMapItem getClientMap(String appKey) {
        if (!AEP_CLIENT_MAP_ITEM_MAP.containsKey(appKey)) {
            String appSecret = WebMeterInfo.getString(IotModuleConfigEnum.AEP_APP_SECRET.getValue());
            AEP_CLIENT_MAP_ITEM_MAP.put(appKey, new AEPClientMapItem(appKey, appSecret));
        }
        return AEP_CLIENT_MAP_ITEM_MAP.get(appKey);
    }

    /**
     * 发送命令
     */
    public JSONObject sendCommand(String deviceId, Object value, AEPProtocolTypeEnum aepProtocolTypeEnum, String serviceId, String method) {
        JSONObject content = new JSONObject();
        // With serviceId and method both set, the LWM2M profile API is used and the protocol
        // argument is ignored. With serviceId alone, non-pass-through mode is used. When serviceId
        // is null, pass-through mode is used even if a method is given.
        if (serviceId != null && method != null) {
            return sendCommandByProfile(serviceId, method, deviceId, value);
        } else if (serviceId != null) {
            // In non-pass-through mode, MQTT, LWM2M and TR069 accept only a JSONObject, sent as
            // "params" next to "serviceIdentifier". TCP and JT_T808 are rejected.
            switch (aepProtocolTypeEnum) {
                case MQTT:
                case LWM2M:
                case TR069:
                    if (value instanceof JSONObject) {
                        content.put("params", value);
                        content.put("serviceIdentifier", serviceId);
                    } else {
                        throw new ServiceException("非透传模式仅支持JSON格式数据");
                    }
                    break;
                default:
                    throw new ServiceException("该协议不支持非透传模式：" + aepProtocolTypeEnum);
            }
        } else {
            // In pass-through mode, MQTT and TR069 send a JSONObject payload, while LWM2M and TCP
            // send a String payload with dataType 2. JT_T808 is rejected.
            switch (aepProtocolTypeEnum) {
                case MQTT:
                case TR069:
                    if (value instanceof JSONObject) {
                        content.put("payload", value);
                    } else {
                        throw new ServiceException("MQTT,TR069协议的透传模式仅支持JSON格式数据");
                    }
                    break;
                case LWM2M:
                case TCP:
                    if (value instanceof String) {
                        content.put("payload", value);
                        content.put("dataType", 2);
                    } else {
                        throw new ServiceException("LWM2M,TCP协议的透传模式仅支持String格式数据");
                    }
                    break;
                default:
                    throw new ServiceException("该协议不支持透传模式：" + aepProtocolTypeEnum);
            }
        }
        JSONObject requestContent = new JSONObject();
        requestContent.put("content", content);
        // The SDK call throws checked exceptions, which BiFunction cannot declare, so they are
        // rethrown inside a RuntimeException.
        return sendCommandAction(deviceId, requestContent, (requestParams, aepClientMapItem) -> {
            CreateCommandRequest request = new CreateCommandRequest();
            request.addParamMasterKey(WebMeterInfo.getString(IotModuleConfigEnum.AEP_MASTER_KEY.getValue()));
            request.setBody(requestParams.toString().getBytes(StandardCharsets.UTF_8));
            try {
                byte[] resultByte = aepClientMapItem.getAepDeviceCommandClient().CreateCommand(request).getBody();
                return resultByte;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * 发送命令，非透传模式
     *
     * @param deviceId 设备号码
     * @param value    参数
     * @param serviceId 模型标识
     * @param method    方法编码
     * @return 下发结果，成功时包含commandId
     */
    public JSONObject sendCommand(String deviceId, Object value, String serviceId, String method) {
        // Passes LWM2M as the protocol, but a non-null method sends the call down the profile
        // path, where the protocol is not used.
        return sendCommand(deviceId, value, AEPProtocolTypeEnum.LWM2M, serviceId, method);
    }

    /**
     * 发送命令，非透传模式
     *
     * @param deviceId 设备号码
     * @param value    参数
     * @param serviceId 模型标识
     * @return 下发结果，成功时包含commandId
     */
    public JSONObject sendCommand(String deviceId, Object value, String serviceId) {
        // A null method with a non-null serviceId selects LWM2M non-pass-through mode, so value
        // must be a JSONObject.
        return sendCommand(deviceId, value, AEPProtocolTypeEnum.LWM2M, serviceId, null);
    }

    /**
     * 发送命令，透传模式
     *
     * @param deviceId 设备号码
     * @param value    参数
     * @return 下发结果，成功时包含commandId
     */
    public JSONObject sendCommand(String deviceId, Object value) {
        // LWM2M pass-through mode, so value must be a String or a ServiceException is thrown.
        return sendCommand(deviceId, value, AEPProtocolTypeEnum.LWM2M, null, null);
    }

    /**
     * 发送命令(基于LWM2M Profile)
     *
     * @param serviceId 模型标识
     * @param method    方法编码
     * @param deviceId  设备号码
     * @param value     参数
     * @return 下发结果，成功时包含commandId
     */
    public JSONObject sendCommandByProfile(String serviceId, String method, String deviceId, Object value) {
        // The value goes into "paras" as given, with no type check, unlike the non-profile path.
        JSONObject requestContent = new JSONObject();
        requestContent.put("command", new JSONObject()
                .put("serviceId", serviceId)
                .put("method", method)
                .put("paras", value));
        return sendCommandAction(deviceId, requestContent, (requestParams, aepClientMapItem) -> {
            CreateCommandLwm2mProfileRequest request = new CreateCommandLwm2mProfileRequest();
            request.addParamMasterKey(WebMeterInfo.getString(IotModuleConfigEnum.AEP_MASTER_KEY.getValue()));
            request.setBody(requestParams.toString().getBytes(StandardCharsets.UTF_8));
            try {
                byte[] resultByte = aepClientMapItem.getAepDeviceCommandLwmProfileClient().CreateCommandLwm2mProfile(request).getBody();
                return resultByte;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * 发送命令动作
     */
    private JSONObject sendCommandAction(String deviceId, JSONObject content, BiFunction<JSONObject, AEPClientMapItem, byte[]> functional) {
        // The common fields are set first and JsonTools.addJSON then merges in the mode-specific
        // body, either "content" or "command".
        JSONObject requestParams = new JSONObject();
        requestParams.put("deviceId", deviceId);
        requestParams.put("operator", "业务系统");
        requestParams.put("productId", WebMeterInfo.getString(IotModuleConfigEnum.AEP_PRODUCT_ID.getValue()));
        requestParams.put("ttl", 0);
        JsonTools.addJSON(requestParams, content);
        AEPClientMapItem aepClientMapItem = getClientMap(WebMeterInfo.getString(IotModuleConfigEnum.AEP_APP_KEY.getValue()));
        byte[] resultByte = functional.apply(requestParams, aepClientMapItem);
        JSONObject response = JsonTools.convertToJson(new String(resultByte, StandardCharsets.UTF_8));
        LOGGER.info("AEP平台下发指令请求，body: {}，response: {}", requestParams, response);
        // For example, {"code":0,"result":{"commandId":"c1"}} becomes {"code":0,"commandId":"c1"}.
        // Any other code returns the platform response unchanged.
        if (response.getInt("code") == 0) {
            return new JSONObject().put("code", 0).put("commandId", response.getJSONObject("result").getString("commandId"));
        } else {
            return response;
        }
    }

    /**
     * 新增设备
     *
     * @param imei        IMEI
     * @param meterNumber 设备名称
     * @return 结果，成功时msg为deviceId
     * @throws Exception 调用平台接口失败
     */
    public JSONObject addDevice(String imei, String meterNumber) throws Exception {
        JSONObject params = new JSONObject();
        params.put("deviceName", meterNumber);
        String deviceSn = imei;

        //查看是否包含配置前缀
        String deviceSnPrefix = WebMeterInfo.getString("deviceSnPrefix");
        if (deviceSnPrefix != null && !deviceSnPrefix.isEmpty()) {
            deviceSn = deviceSnPrefix + deviceSn;
        }

        params.put("deviceSn", deviceSn);
        params.put("imei", imei);
        params.put("productId", WebMeterInfo.getString(IotModuleConfigEnum.AEP_PRODUCT_ID.getValue()));
        params.put("operator", "业务系统");
        // 关闭autoObserver
        JSONObject other = new JSONObject();
        other.put("autoObserver", 0);
        params.put("other", other);
        CreateDeviceRequest request = new CreateDeviceRequest();
        request.setParamMasterKey(WebMeterInfo.getString(IotModuleConfigEnum.AEP_MASTER_KEY.getValue()));
        request.setBody(params.toString().getBytes(StandardCharsets.UTF_8));
        AEPClientMapItem aepClientMapItem = getClientMap(WebMeterInfo.getString(IotModuleConfigEnum.AEP_APP_KEY.getValue()));
        byte[] resultByte = aepClientMapItem.getAepDeviceManagementClient().CreateDevice(request).getBody();
        JSONObject response = JsonTools.convertToJson(new String(resultByte, StandardCharsets.UTF_8));
        LOGGER.info("AEP平台创建设备请求，body: {}，response: {}", params, response);
        int code = response.getInt("code");
        // On success, "msg" carries the new deviceId rather than a message.
        if (code == 0) {
            //返回deviceId
            return new JSONObject().put("code", 0).put("msg", response.getJSONObject("result").getString("deviceId"));
        } else {
            return response;
        }
    }

    /**
     * 删除设备
     */
    public JSONObject deleteDevice(String deviceId) throws Exception {
        DeleteDeviceRequest request = new DeleteDeviceRequest();
        request.setParamMasterKey(WebMeterInfo.getString(IotModuleConfigEnum.AEP_MASTER_KEY.getValue()));
        request.setParamProductId(WebMeterInfo.getString(IotModuleConfigEnum.AEP_PRODUCT_ID.getValue()));
        request.setParamDeviceIds(deviceId);
        AEPClientMapItem aepClientMapItem = getClientMap(WebMeterInfo.getString(IotModuleConfigEnum.AEP_APP_KEY.getValue()));
        // The platform response is returned as is, without checking its code.
        byte[] resultByte = aepClientMapItem.getAepDeviceManagementClient().DeleteDevice(request).getBody();
        JSONObject response = JsonTools.convertToJson(new String(resultByte, StandardCharsets.UTF_8));
        LOGGER.info("AEP平台删除设备请求，deviceId: {}, response: {}", deviceId, response);
        return response;
    }

    /**
     * AEP平台客户端
     */
    private static class AEPClientMapItem {
        private final AepDeviceCommandClient aepDeviceCommandClient;
        private final AepDeviceCommandLwmProfileClient aepDeviceCommandLwmProfileClient;
        private final AepDeviceManagementClient aepDeviceManagementClient;

        public AEPClientMapItem(String appKey, String appSecret) {
            aepDeviceCommandClient = AepDeviceCommandClient.newClient().appKey(appKey).appSecret(appSecret).build();
            aepDeviceCommandLwmProfileClient = AepDeviceCommandLwmProfileClient.newClient().appKey(appKey).appSecret(appSecret).build();
            aepDeviceManagementClient = AepDeviceManagementClient.newClient().appKey(appKey).appSecret(appSecret).build();
        }

        public AepDeviceCommandClient getAepDeviceCommandClient() {
            return aepDeviceCommandClient;
        }

        public AepDeviceCommandLwmProfileClient getAepDeviceCommandLwmProfileClient() {
            return aepDeviceCommandLwmProfileClient;
        }

        public AepDeviceManagementClient getAepDeviceManagementClient() {
            return aepDeviceManagementClient;
        }
    }
}
