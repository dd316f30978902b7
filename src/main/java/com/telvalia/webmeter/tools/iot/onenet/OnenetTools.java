/*
 * Turns a OneNET callback body into a JSON object. When an AES key is configured, the body is
 * Base64-decoded and AES-CBC decrypted, with the key's UTF-8 bytes used directly in the newer mode
 * or Base64-decoded in the older one. Without a key, the body is parsed as JSON and its hex
 * "value" field becomes UTF-8 text. The mode depends on whether a product id is configured.
 */
package com.telvalia.webmeter.tools.iot.onenet;

import com.af.plugins.ConvertTools;
import com.telvalia.webmeter.enums.WebmeterPropertiesIOTEnum;
import com.telvalia.webmeter.tools.WebMeterInfo;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class OnenetTools {
    private static final Logger LOGGER = Logger.getLogger(OnenetTools.class);

    public JSONObject decodeCallBackData(String encodeStr) throws DecoderException {
        String encodingAESKey = WebMeterInfo.getString(WebmeterPropertiesIOTEnum.ONE_NET_ENCODING_AES_KEY);
        if (encodingAESKey != null) {
            byte[] password;
            if (isNewVersion()) {
                password = encodingAESKey.getBytes(StandardCharsets.UTF_8);
            } else {
                // Appends one "=" before decoding, so a key whose Base64 form lacks its final
                // padding character still decodes.
                password = ConvertTools.base64Decode((encodingAESKey + "=").getBytes(StandardCharsets.UTF_8));
            }

            byte[] plainMsg;
            try {
                byte[] aesMsg = ConvertTools.base64Decode(encodeStr.getBytes(StandardCharsets.UTF_8));
                plainMsg = decrypt(aesMsg, password);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            String str = new String(plainMsg, StandardCharsets.UTF_8);
            LOGGER.info("onenetDecodeCallBackData:" + str);
            // Bytes before the first "{" are dropped; if the plaintext has no "{", indexOf gives
            // -1 and substring throws.
            return new JSONObject(str.substring(str.indexOf("{")));
        } else {
            JSONObject result = new JSONObject(encodeStr);
            if (result.has("value")) {
                result.put("value", new String(ConvertTools.hexStrToByte(result.getString("value")), StandardCharsets.UTF_8));
            }

            return result;
        }
    }

    private static byte[] decrypt(byte[] encrypted, byte[] password) throws Exception {
        // 向量取密钥的前16字节
        byte[] ivBytes = new byte[16];
        // The key must be at least 16 bytes or arraycopy throws, and its length must be 16, 24 or
        // 32 for AES.
        System.arraycopy(password, 0, ivBytes, 0, 16);
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec key = new SecretKeySpec(password, "AES");
        // PKCS7Padding is resolved through Bouncy Castle, so the provider is registered before
        // getInstance; adding an installed provider again has no effect.
        Security.addProvider(new BouncyCastleProvider());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return cipher.doFinal(encrypted);
    }

    public boolean isNewVersion() {
        return WebMeterInfo.has(WebmeterPropertiesIOTEnum.ONE_NET_PRODUCT_ID);
    }
}
