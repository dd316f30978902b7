/*
 * Converts meter payloads between Base64 and hex, uses SE keys to encrypt or decrypt them when
 * asked, and runs a key exchange in two parts. getTransData parses uploaded TransData. For an
 * unencrypted upload whose text after '@' is not sixteen zeros, it posts a read-SE-key command.
 * getCommonData answers a D000 ack by posting a set-session-key command, encrypted with the keys
 * that ack carried, and tags a D001 ack. Both commands are built by getData and sent through
 * SignalDeliveryTools.
 */
package com.telvalia.webmeter.module.laidenb;

import com.telvalia.webmeter.module.laidenb.parsedata.TranscodeUtil;
import com.telvalia.webmeter.module.laidenb.parsedata.UDPDataParse;
import com.telvalia.webmeter.tools.iot.SignalDeliveryTools;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class LaiDeTools {
    private static final Logger LOGGER = Logger.getLogger(LaiDeTools.class);

    /**
     * 按需用SE密钥加密十六进制指令，并组装成下发用的控制数据
     * @param isSessionKey 为"1"时加密
     * @return 包含ControlCode和DataLen的对象
     */
    public static JSONObject getData(String isSessionKey, String seUid, String seKey, String seTempKey, String data) {

        //加密
        if (isSessionKey.equals("1")) {
            data = UDPDataParse.EncryptData_SE(seUid, seKey, seTempKey, "ranStr", data);
        }
        assert data != null;
        // The hex is turned into raw bytes and then into Base64; for example, hex "68" becomes
        // "aA==".
        String cmdBase64Value = TranscodeUtil.byteArrayToBase64Str(TranscodeUtil.hexStrToByteArray(data));
        JSONObject result = new JSONObject();
        result.put("ControlCode", cmdBase64Value);
        // There are two hex characters per byte, so "6816" gives a DataLen of 2; the length is
        // taken after encryption, so it counts the encrypted bytes.
        result.put("DataLen", data.length() / 2);
        return result;
    }

    public static void main(String[] args) {
        // Runs a sample with an empty device id and isSessionKey "0". Nothing is decrypted, and
        // any key request is posted for that empty id.
        String TransData = "aDAgIAAAAAABgQBQ3Rnk384+U4pxpoeM9yjWPnXzgqi6EG3dwCrpMJjBvkjEJRNZyGPfVK/NZvzae7FKNwEz0WuhTtRuFOv04L29s19C33O6wM6lPr1ky7X5Hx9gFg==";
        try {
            JSONObject dataObject = new JSONObject().put("TransData", TransData);
            getTransData("", "0", "8104515300000000",
                    "62ADBE451742B9137F522979457BA0CD2B01FC8157201B0F593BA0029D356EE75B1155EF2A72FEEE360F1C7885500197567A2BC2659260F04E3AFE8585A651BC",
                    "6FA7AD5423A683BA5D7DC1288008011687ACC1E887DBD5CD3D56AF0A1D73849BB7F79D472DFA319E8B99559D6B31D81D7C3EAD791D400E09C10639E8C310A0F0"
                    , dataObject);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析表上报的TransData，必要时下发读取SE密钥请求
     *
     * @param isSessionKey 为"1"时先用SE密钥解密
     * @param seUid        SE的UID
     * @return 解析结果；已下发密钥请求时返回null
     * @throws IOException
     */
    public static JSONObject getTransData(String deviceId, String isSessionKey, String seUid, String seKey, String seTempKey, JSONObject dataObject) throws IOException {

        // A missing TransData key throws JSONException; otherwise the Base64 is decoded and
        // rendered as hex for the decrypt and parse steps.
        String transData_hex = TranscodeUtil.byteArrayToHexStr(TranscodeUtil.base64StrToByteArray(dataObject.get("TransData").toString()));
        int encryptFlag = 0;
        // Only "1" decrypts, and only "0" can lead to the key request below; any other value
        // returns the parse result, and null throws NullPointerException.
        if (isSessionKey.equals("1")) {
            //SE密钥
            transData_hex = UDPDataParse.DecryptData_SE(seUid, seKey, seTempKey, "ranStr", transData_hex);
            encryptFlag = 1;
        }
        String result = UDPDataParse.ParseData(encryptFlag, transData_hex);
        JSONObject resultObject = new JSONObject(result);
        String meterNumber = resultObject.getString("CodeNumber");
        //未加密且'@'之后的内容不全为0时，下发读取SE密钥请求
        if(isSessionKey.equals("0")&&!result.substring(result.indexOf('@') + 1).equals("0000000000000000")) {
            // The meter number without its first three characters is parsed as an int, so
            // "ABC12345" gives 12345; non-digits or an out-of-range value throw
            // NumberFormatException.
            result = UDPDataParse.WriteGetSEKey(meterNumber, Integer.parseInt(meterNumber.substring(3)), "");
            JSONObject keyResult = new JSONObject(result);
            if (keyResult.getString("Result").equals("SUCCESS")) {
                //下发协商密钥
                String realData = keyResult.getString("CMDHEXString");
                // isSessionKey is "0" here, so getData sends the request unencrypted.
                JSONObject realObject = getData(isSessionKey, seUid, seKey, seTempKey, realData);
                LOGGER.debug("下发协商密钥请求 读出SE密钥信息:" + realObject);
                SignalDeliveryTools.myPostCommand("MeterControl", "Control", deviceId, realObject);
            }else{
                LOGGER.error("下发协商密钥请求 解析失败");
            }
            // Null is returned whether or not the request was posted.
            return null;
        }
        return resultObject;
    }

    /**
     * 通用解析表返回的数据
     *
     * @param resultDetail
     * @return
     */
    public static JSONObject getCommonData(String deviceId, JSONObject resultDetail) throws IOException {
        JSONObject result = new JSONObject();
        String controlAckData = resultDetail.get("ControlAck").toString();
        String controlAckData_hex = TranscodeUtil.byteArrayToHexStr(TranscodeUtil.base64StrToByteArray(controlAckData));
        // Characters 4 to 17 (seven bytes) are read as the meter number; a shorter ack has none and
        // returns null below.
        String meterNo = controlAckData_hex.length() >= 18 ? controlAckData_hex.substring(4, 18) : null;
        // Under 30 hex characters (15 bytes) there is no room for the 89 marker at character 18
        // and the code at character 24, so null is returned.
        if (controlAckData_hex.length() >= 30) {
            //如果是 SM2会话密钥协商（D000）
            if (controlAckData_hex.startsWith("89", 18) & controlAckData_hex.startsWith("D000", 24)) {
                JSONObject parseCmdExResult = new JSONObject(UDPDataParse.ParseData(1, controlAckData_hex));
                JSONObject parseCmdExResultDetail = parseCmdExResult.getJSONObject("Data");
                LOGGER.debug("下发写入协商密钥请求");
                String keyResultString = UDPDataParse.WriteSetSessionKey(meterNo, Integer.parseInt(meterNo.substring(3)), parseCmdExResultDetail.getString("SEUID") + "#" +
                        parseCmdExResultDetail.getString("SESM2Key") + "#" + parseCmdExResultDetail.getString("SEtempSm2Key") + "#" + parseCmdExResultDetail.getString("RandStr"));

                JSONObject keyResult = new JSONObject(keyResultString);
                if (keyResult.get("Result").equals("SUCCESS")) {
                    String realData = keyResult.getString("CMDHEXString");
                    //加密
                    JSONObject realObject = getData("1", parseCmdExResultDetail.getString("SEUID"), parseCmdExResultDetail.getString("SESM2Key"),
                            parseCmdExResultDetail.getString("SEtempSm2Key"), realData);
                    LOGGER.debug("下发写入协商密钥请求:" + realObject + " 完成");
                    SignalDeliveryTools.myPostCommand("MeterControl", "Control", deviceId, realObject);
                } else {
                    LOGGER.error("下发写入协商密钥请求 解析失败");
                }
                // The detail is tagged type "1" even when the command was not built, so the caller
                // still gets the key fields.
                parseCmdExResultDetail.put("type", "1");
                return parseCmdExResultDetail;
                //如果是 写入SE密钥信息（D001）
            } else if (controlAckData_hex.startsWith("89", 18) & controlAckData_hex.startsWith("D001", 24)) {
                // A D001 ack returns only type "2".
                result.put("type", "2");
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

}
