package com.telvalia.webmeter.module.CangNanYGSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * 苍南的加解密依赖 Windows 动态库，此处没有：工具仍可创建，只记录加载失败，不需动态库的部分照常工作
 */
class ToolTest {

    @Test
    void worksWithoutTheVendorLibrary() {
        Tool tool = new Tool();
        assertTrue(Tool.genTradeNo().matches("CNMCSPKYNYN\\d{17}"));
        assertEquals(16, tool.randomStr().length());
        assertEquals(tool.randomStr(), new Tool().randomStr());
        assertNull(tool.decryptResponse("{\"code\": 500}"));
        assertNull(tool.TripleDESEncrypt("data", tool.randomStr()));
        assertNull(tool.decryptResponse("{\"code\": 200, \"header\": \"{\\\"DisperseKey\\\": \\\"k\\\", \\\"MacValue\\\": \\\"m\\\"}\", \"content\": \"c\"}"));
    }
}
