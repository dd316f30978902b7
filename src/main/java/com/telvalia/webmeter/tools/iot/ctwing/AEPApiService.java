/*
 * Sends device commands and creates or deletes devices on the CTWing AEP platform through its SDK
 * clients. The clients are cached in a static map keyed by appKey, and each entry holds three
 * clients built with the same appKey and appSecret from WebMeterInfo. Every sendCommand overload
 * funnels into the six-argument version. That version either delegates to sendCommandByProfile
 * when both serviceId and method are set, or builds a protocol-specific content object. Both
 * command paths end in sendCommandAction, which adds the common fields, runs the SDK call passed
 * in as a lambda, and reduces a successful reply to code and commandId. Master key, product id and
 * app key are read from configuration on every call.
 */
package com.telvalia.webmeter.tools.iot.ctwing;

import com.af.expression.exception.ServiceException;
import com.af.plugins.JsonTools;
import com.telvalia.webmeter.enums.CTWingProtocolTypeEnum;
import com.telvalia.webmeter.enums.WebmeterPropertiesIOTEnum;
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

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 天翼物联平台接口请求类
 */
@Component
public class AEPApiService {

   /**
    * AEP Client 缓存，按 appKey 区分
    */
   private static final Map<String, AEPClientMapItem> AEP_CLIENT_MAP_ITEM_MAP = new ConcurrentHashMap<>();

   private static final Logger LOGGER = LogManager.getLogger(AEPApiService.class);

   /**
    * 获取AEP Client
    *
    * @param appKey 平台 appKey
    */
   private AEPClientMapItem getClientMap(final String appKey) {
      // The secret is read only when an appKey is first seen; later config changes to the secret
      // do not reach the cached clients for that key.
      if (!AEP_CLIENT_MAP_ITEM_MAP.containsKey(appKey)) {
         String appSecret = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_APP_SECRET.getValue());
         AEP_CLIENT_MAP_ITEM_MAP.put(appKey, new AEPClientMapItem(appKey, appSecret));
      }
      return AEP_CLIENT_MAP_ITEM_MAP.get(appKey);
   }

   /**
    * 控制设备
    *
    * @param deviceId               设备ID
    * @param value                  命令值
    * @param aepProtocolTypeEnum    AEP协议类型
    * @param serviceId              服务ID
    * @param method                 方法
    * @param ttl                    下发超时时间
    */
   public JSONObject sendCommand(String deviceId, Object value, CTWingProtocolTypeEnum aepProtocolTypeEnum, String serviceId, String method, Integer ttl) {
      // 构造请求参数
      JSONObject content = new JSONObject();
      // 判断是否配置服务Id和方法
      if (serviceId != null && method != null) {
         // 通过服务Id与方法下发指令
         return this.sendCommandByProfile(serviceId, method, deviceId, value, ttl);
      } else if (serviceId != null) {
         // 不同协议对value的类型要求不同，需要分情况封装json的不同字段
         switch (aepProtocolTypeEnum) {
            // This is the mode with serviceId but no method. The value must be a JSONObject and is
            // sent as params together with serviceIdentifier; TCP and other protocols throw.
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
         // 不同协议对value的类型要求不同，需要分情况封装json的不同字段
         switch (aepProtocolTypeEnum) {
            // Transparent mode applies when serviceId is null, and any method value is then
            // ignored. MQTT and TR069 take a JSONObject payload, while LWM2M and TCP take a String
            // payload flagged with dataType 2.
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
                  content.put("dataType", 2);// payload编码类型
               } else {
                  throw new ServiceException("LWM2M,TCP协议的透传模式仅支持String格式数据");
               }
               break;
            default:
               throw new ServiceException("该协议不支持透传模式：" + aepProtocolTypeEnum);
         }
      }

      // The content is wrapped under "content" so sendCommandAction can combine it with the common
      // fields; the profile path uses "command" instead.
      JSONObject requestContent = new JSONObject();
      requestContent.put("content", content);
      // BiFunction cannot throw checked exceptions, so SDK failures are rethrown wrapped in
      // RuntimeException.
      return sendCommandAction(deviceId, requestContent, (requestParams, aepClientMapItem) -> {
         CreateCommandRequest request = new CreateCommandRequest();
         request.addParamMasterKey(WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_MASTER_KEY.getValue()));
         request.setBody(requestParams.toString().getBytes(StandardCharsets.UTF_8));
         try {
            byte[] resultByte = aepClientMapItem.getAepDeviceCommandClient().CreateCommand(request).getBody();
            return resultByte;
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, ttl);
   }

   /**
    * 控制设备
    *
    * @param deviceId               设备ID
    * @param value                  命令值
    * @param aepProtocolTypeEnum    AEP协议类型
    * @param serviceId              服务ID
    * @param method                 方法
    */
   public JSONObject sendCommand(String deviceId, Object value, CTWingProtocolTypeEnum aepProtocolTypeEnum, String serviceId, String method) {
      // A ttl of 0 is used when none is given.
      return this.sendCommand(deviceId, value, aepProtocolTypeEnum, serviceId, method, 0);
   }

   /**
    * 控制设备
    *
    * @param deviceId               设备ID
    * @param value                  命令值
    * @param CTWingProtocolTypeEnumValue    AEP协议类型
    * @param serviceId              服务ID
    * @param method                 方法
    * @param ttl                    下发超时时间
    */
   public JSONObject sendCommand(String deviceId, Object value, String CTWingProtocolTypeEnumValue, String serviceId, String method, Integer ttl) {
      // The protocol name is turned into the enum by CTWingProtocolTypeEnum.toType before
      // delegating.
      return this.sendCommand(deviceId, value, CTWingProtocolTypeEnum.toType(CTWingProtocolTypeEnumValue), serviceId, method, ttl);
   }

   /**
    * 控制设备
    *
    * @param deviceId               设备ID
    * @param value                  命令值
    * @param CTWingProtocolTypeEnumValue    AEP协议类型
    * @param serviceId              服务ID
    * @param method                 方法
    */
   public JSONObject sendCommand(String deviceId, Object value, String CTWingProtocolTypeEnumValue, String serviceId, String method) {
      return this.sendCommand(deviceId, value, CTWingProtocolTypeEnumValue, serviceId, method, 0);
   }

   /**
    * 控制设备
    *
    * @param deviceId               设备ID
    * @param value                  命令值
    * @param serviceId              服务ID
    * @param method                 方法
    */
   public JSONObject sendCommand(String deviceId, Object value, String serviceId, String method) {
      // Defaults to LWM2M. When method is non-null this takes the profile path; when method is
      // null it requires a JSONObject value for params mode.
      return this.sendCommand(deviceId, value, CTWingProtocolTypeEnum.LWM2M, serviceId, method);
   }

   /**
    * 控制设备
    *
    * @param deviceId               设备ID
    * @param value                  命令值
    * @param serviceId              服务ID
    */
   public JSONObject sendCommand(String deviceId, Object value, String serviceId) {
      // Method is null, so with a non-null serviceId the value must be a JSONObject; with a null
      // serviceId it falls to transparent LWM2M and must be a String.
      return this.sendCommand(deviceId, value, CTWingProtocolTypeEnum.LWM2M, serviceId, null);
   }

   /**
    * 控制设备
    *
    * @param deviceId    设备ID
    * @param value       命令值
    */
   public JSONObject sendCommand(String deviceId, Object value) {
      // Transparent LWM2M, so the value must be a String or a ServiceException is thrown.
      return this.sendCommand(deviceId, value, CTWingProtocolTypeEnum.LWM2M, null, null);
   }

   /**
    * 通过服务Id与方法下发指令
    *
    * @param serviceId              服务ID
    * @param method                 方法
    */
   public JSONObject sendCommandByProfile(String serviceId, String method, String deviceId, Object value) {
      return this.sendCommandByProfile(serviceId, method, deviceId, value, 0);
   }

   /**
    * 通过服务Id与方法下发指令
    *
    * @param serviceId              服务ID
    * @param method                 方法
    * @param ttl                    下发超时时间
    */
   public JSONObject sendCommandByProfile(String serviceId, String method, String deviceId, Object value, Integer ttl) {
      JSONObject requestContent = new JSONObject();
      // The body shape is command {serviceId, method, paras}. The value is passed through
      // untouched and no protocol check is made on this path.
      requestContent.put("command", new JSONObject().put("serviceId", serviceId).put("method", method).put("paras", value));
      return sendCommandAction(deviceId, requestContent, (requestParams, aepClientMapItem) -> {
         CreateCommandLwm2mProfileRequest request = new CreateCommandLwm2mProfileRequest();
         request.addParamMasterKey(WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_MASTER_KEY.getValue()));
         request.setBody(requestParams.toString().getBytes(StandardCharsets.UTF_8));
         try {
            byte[] resultByte = aepClientMapItem.getAepDeviceCommandLwmProfileClient().CreateCommandLwm2mProfile(request).getBody();
            return resultByte;
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }, ttl);
   }

   /**
    * 执行下发请求动作
    *
    * @param deviceId 设备ID
    * @param function 下发指令方法
    * @param content  下发内容
    */
   private JSONObject sendCommandAction(String deviceId, JSONObject content, BiFunction<JSONObject, AEPClientMapItem, byte[]> function) {
      // Same as the four-argument version but with ttl fixed at 0.
      return this.sendCommandAction(deviceId, content, function, 0);
   }

   /**
    * 执行下发请求动作
    *
    * @param deviceId 设备ID
    * @param function 下发指令方法
    * @param content  下发内容
    * @param ttl      超时时间
    */
   private JSONObject sendCommandAction(String deviceId, JSONObject content,
                                        BiFunction<JSONObject, AEPClientMapItem, byte[]> function, Integer ttl) {
      // 构造请求参数
      JSONObject requestParams = new JSONObject();
      requestParams.put("deviceId", deviceId);
      requestParams.put("operator", "业务系统");
      requestParams.put("productId", WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_PRODUCT_ID.getValue()));
      requestParams.put("ttl", ttl);
      JsonTools.addJSON(requestParams, content);
      // The client is looked up by the app key currently configured, building one on first use.
      AEPClientMapItem aepClientMapItem = getClientMap(WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_APP_KEY.getValue()));
      byte[] resultByte = function.apply(requestParams, aepClientMapItem);
      // The reply bytes are decoded as UTF-8 JSON; getInt throws if the reply has no code field.
      JSONObject response = JsonTools.convertToJson(new String(resultByte, StandardCharsets.UTF_8));
      LOGGER.info("AEP平台下发指令请求，body: " + requestParams + "，response: " + response);
      // On code 0 only code and result.commandId are returned; any other code returns the full
      // platform reply so callers can inspect it.
      if (response.getInt("code") == 0) {
         return new JSONObject().put("code", 0).put("commandId", response.getJSONObject("result").getString("commandId"));
      } else {
         return response;
      }
   }

   /**
    * Registers a device whose deviceSn is the imei with an optional configured prefix, while imei
    * is sent unprefixed. For example, prefix "P" and imei "123" give deviceSn "P123". SDK
    * exceptions propagate as declared rather than being wrapped.
    */
   public JSONObject addDevice(String imei, String meterNumber) throws Exception {
      // 构造请求参数
      JSONObject params = new JSONObject();
      params.put("deviceName", meterNumber);
      String deviceSn = imei;
      String deviceSnPrefix = WebMeterInfo.getString("deviceSnPrefix");
      if (deviceSnPrefix != null && !deviceSnPrefix.isEmpty()) {
         deviceSn = deviceSnPrefix + deviceSn;
      }
      params.put("deviceSn", deviceSn);
      params.put("imei", imei);
      params.put("productId", WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_PRODUCT_ID.getValue()));
      params.put("operator", "业务系统");
      JSONObject other = new JSONObject();
      other.put("autoObserver", 0);
      params.put("other", other);
      CreateDeviceRequest request = new CreateDeviceRequest();
      request.setParamMasterKey(WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_MASTER_KEY.getValue()));
      request.setBody(params.toString().getBytes(StandardCharsets.UTF_8));
      AEPClientMapItem aepClientMapItem = getClientMap(WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_APP_KEY.getValue()));
      byte[] resultByte = aepClientMapItem.getAepDeviceManagementClient().CreateDevice(request).getBody();
      JSONObject response = JsonTools.convertToJson(new String(resultByte, StandardCharsets.UTF_8));
      LOGGER.info("AEP平台创建设备请求，body: " + params + "，response: " + response);
      int code = response.getInt("code");
      if (code == 0) {
         // A successful reply returns the new platform deviceId under the "msg" key, not under
         // deviceId.
         return new JSONObject().put("code", 0)
            .put("msg", response.getJSONObject("result").getString("deviceId"));
      } else {
         return response;
      }
   }

   /**
    * Deletes one device by id within the configured product and returns the platform reply as-is,
    * without reducing it on success.
    */
   public JSONObject deleteDevice(String deviceId) throws Exception {
      // 构造请求参数
      DeleteDeviceRequest request = new DeleteDeviceRequest();
      request.setParamMasterKey(WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_MASTER_KEY.getValue()));
      request.setParamProductId(WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_PRODUCT_ID.getValue()));
      request.setParamDeviceIds(deviceId);
      AEPClientMapItem aepClientMapItem = getClientMap(WebMeterInfo.getString(WebmeterPropertiesIOTEnum.AEP_APP_KEY.getValue()));
      byte[] resultByte = aepClientMapItem.getAepDeviceManagementClient().DeleteDevice(request).getBody();
      JSONObject response = JsonTools.convertToJson(new String(resultByte, StandardCharsets.UTF_8));
      LOGGER.info("AEP平台删除设备请求，deviceId: " + deviceId + "，response: " + response);
      return response;
   }

   /**
    * Groups the three SDK clients that share one appKey and appSecret. The fields are final and
    * set only in the constructor, so a cached entry never changes after it is built.
    */
   private static class AEPClientMapItem {
      /**
       * 设备命令接口
       */
      private final AepDeviceCommandClient aepDeviceCommandClient;
      /**
       * 云端指令下发接口
       */
      private final AepDeviceCommandLwmProfileClient aepDeviceCommandLwmProfileClient;
      /**
       * 设备管理接口
       */
      private final AepDeviceManagementClient aepDeviceManagementClient;

      public AEPClientMapItem(String appKey, String appSecret) {
         this.aepDeviceCommandClient = AepDeviceCommandClient.newClient()
            .appKey(appKey)
            .appSecret(appSecret)
            .build();
         this.aepDeviceCommandLwmProfileClient = AepDeviceCommandLwmProfileClient.newClient()
            .appKey(appKey)
            .appSecret(appSecret)
            .build();
         this.aepDeviceManagementClient = AepDeviceManagementClient.newClient()
            .appKey(appKey)
            .appSecret(appSecret)
            .build();
      }

      public AepDeviceCommandClient getAepDeviceCommandClient() {
         return this.aepDeviceCommandClient;
      }
      public AepDeviceCommandLwmProfileClient getAepDeviceCommandLwmProfileClient() {
         return this.aepDeviceCommandLwmProfileClient;
      }
      public AepDeviceManagementClient getAepDeviceManagementClient() {
         return this.aepDeviceManagementClient;
      }
   }
}
