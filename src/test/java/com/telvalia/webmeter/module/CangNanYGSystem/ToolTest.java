/*
 * Checks Tool in two setups: with the native crypto library absent, and with TripleMAC and
 * TripleDESDecrypt overridden by a subclass. In the first, the random string and trade number
 * still work, and the crypto calls tried here yield null. In the second, decrypt compares the
 * header's MacValue with the MAC computed from the content and DisperseKey, and decrypts only on a
 * match.
 */
package com.telvalia.webmeter.module.CangNanYGSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 苍南的加解密依赖 Windows 动态库，此处没有：工具仍可创建，只记录加载失败，不需动态库的部分照常工作
 */
class ToolTest {

    @Test
    void worksWithoutTheVendorLibrary() {
        Tool tool = new Tool();
        // The trade number is the fixed prefix followed by exactly 17 digits.
        assertTrue(Tool.genTradeNo().matches("CNMCSPKYNYN\\d{17}"));
        assertEquals(16, tool.randomStr().length());
        // A fresh instance gives a different 16-character value, so the string is not a per-class
        // constant.
        assertNotEquals(tool.randomStr(), new Tool().randomStr());
        // A response whose code is 500 yields null.
        assertNull(tool.decryptResponse("{\"code\": 500}"));
        assertNull(tool.TripleDESEncrypt("data", tool.randomStr()));
        // Even a code 200 response carrying a DisperseKey and MacValue header and some content
        // yields null while the library cannot load.
        assertNull(tool.decryptResponse("{\"code\": 200, \"header\": \"{\\\"DisperseKey\\\": \\\"k\\\", \\\"MacValue\\\": \\\"m\\\"}\", \"content\": \"c\"}"));
    }

    @Test
    void decryptsOnlyContentWhoseMacMatchesTheHeader() {
        // 以可计算的 MAC 与解密代替动态库
        Tool tool = new Tool() {
            @Override
            public String TripleMAC(String inputData, String randomStr) {
                return "MAC:" + inputData + ":" + randomStr;
            }

            @Override
            public String TripleDESDecrypt(String inputData, String randomStr) {
                return "{\"content\": \"" + inputData + "\"}";
            }
        };
        // MacValue is exactly what the overridden TripleMAC returns for content "c" and key "k",
        // so only that content passes the check.
        JSONObject header = new JSONObject().put("DisperseKey", "k").put("MacValue", "MAC:c:k");
        assertEquals("c", tool.decrypt(header, "c").getString("content"));
        // Changed content gives a different computed MAC, so decrypt returns null instead of
        // decrypting.
        assertNull(tool.decrypt(header, "changed"));
    }
}
