/*
 * Decrypts Base64-encoded AES-CBC callback payloads and returns the JSON object inside.
 * decodeCallBackData Base64-decodes the message and the configured onenetEncodingAESKey, passes
 * both to decrypt, then parses the plaintext from its first '{'.
 */
package com.telvalia.webmeter.tools.iot.onenet;

import com.af.plugins.ConvertTools;
import com.telvalia.webmeter.enums.IOTExceptionCodeEnum;
import com.telvalia.webmeter.exception.WebmeterException;
import com.telvalia.webmeter.tools.WebMeterInfo;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

public class OnenetTools {

    public static JSONObject decodeCallBackData(String encodeStr) {
        byte[] aesMsg = ConvertTools.base64Decode(encodeStr.getBytes(StandardCharsets.UTF_8));
        // The appended '=' completes the Base64 padding; for example, 43 key characters plus '='
        // make 44, which decode to 32 bytes.
        byte[] password = ConvertTools.base64Decode((WebMeterInfo.getString("onenetEncodingAESKey") + "=").getBytes(StandardCharsets.UTF_8));
        byte[] plainMsg;
        try {
            plainMsg = decrypt(aesMsg, password);
        } catch (Exception e) {
            // Any decryption error, including a key shorter than 16 bytes or bad padding, becomes
            // ONENET_DECODE_CALLBACK_FAIL.
            throw new WebmeterException(IOTExceptionCodeEnum.ONENET_DECODE_CALLBACK_FAIL);
        }
        // If the plaintext holds no '{', indexOf returns -1 and substring throws.
        String str = new String(plainMsg, StandardCharsets.UTF_8);
        // 明文中JSON之前带有前缀，从第一个'{'开始截取
        return new JSONObject(str.substring(str.indexOf("{")));
    }

    private static byte[] decrypt(byte[] encrypted, byte[] password) throws Exception {
        // IV取密钥的前16字节
        byte[] bs = new byte[16];
        System.arraycopy(password, 0, bs, 0, 16);
        IvParameterSpec ivSpec = new IvParameterSpec(bs);
        SecretKeySpec keySpec = new SecretKeySpec(password, "AES");
        // Bouncy Castle supplies the PKCS7Padding transformation name; addProvider makes no change
        // when the provider is already installed.
        Security.addProvider(new BouncyCastleProvider());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(encrypted);
    }
}
