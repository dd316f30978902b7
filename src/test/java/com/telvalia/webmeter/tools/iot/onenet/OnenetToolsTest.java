/*
 * Checks OnenetTools.decodeCallBackData against messages built here. encrypt produces AES/CBC
 * ciphertext in Base64. decode swaps the demo properties, reloads them, selects the module and
 * then decodes.
 */
package com.telvalia.webmeter.tools.iot.onenet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvalia.host.TestHost;
import com.telvalia.webmeter.tools.WebMeterInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * 回调数据解码：旧版（base64 密钥）、新版（配置了 onenetProductId 时用原始密钥）、未配置密钥
 */
class OnenetToolsTest {

    private static final String DEMO = "modules/demo/webmeter.properties";

    @AfterEach
    void restore() {
        WebMeterInfo.load();
        WebMeterInfo.removeModuleName();
    }

    private static String encrypt(byte[] key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is the first 16 bytes of the key. A 32-byte key therefore gives AES-256, and a
        // 16-byte key gives AES-128 with the key itself as IV.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
        // 平台在 JSON 前加 16 字节随机串，解码时丢弃 { 之前的内容
        return Base64.getEncoder().encodeToString(cipher.doFinal(("0123456789abcdef" + text).getBytes(StandardCharsets.UTF_8)));
    }

    private static String decode(String properties, String message) throws Exception {
        // The properties must be loaded before setModuleName, which rejects a module it does not
        // know.
        TestHost.withResource(DEMO, properties, WebMeterInfo::load);
        WebMeterInfo.setModuleName("demo");
        return TestHost.bean(OnenetTools.class).decodeCallBackData(message).toString();
    }

    @Test
    void decodesWithTheOldBase64Key() throws Exception {
        byte[] key = "0123456789ABCDEF0123456789ABCDEF".getBytes(StandardCharsets.UTF_8);
        // Base64 of 32 bytes is 44 characters ending in one =. Stripping it leaves 43 characters,
        // a form the decoder has to accept.
        String encodingKey = Base64.getEncoder().encodeToString(key).replace("=", "");
        assertEquals("{\"value\":\"12\"}", decode("onenetEncodingAESKey=" + encodingKey + "\n", encrypt(key, "{\"value\":\"12\"}")));
    }

    @Test
    void decodesWithTheRawKeyWhenAProductIdIsSet() throws Exception {
        String key = "abcdefghijklmnop";
        assertEquals("{\"value\":\"34\"}", decode("onenetEncodingAESKey=" + key + "\nonenetProductId=p1\n",
                encrypt(key.getBytes(StandardCharsets.UTF_8), "{\"value\":\"34\"}")));
    }

    @Test
    void decodesTheHexValueWithoutAKey() throws Exception {
        // Without a key, the value is taken as hex and turned into text, so 6869 becomes hi.
        assertEquals("{\"value\":\"hi\"}", decode("meterBrandName=demo\n", "{\"value\":\"6869\"}"));
    }
}
