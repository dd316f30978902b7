/*
 * Checks how WebMeterInfo reads the public webmeter/webmeter.properties and the per-module
 * properties. Values of the module chosen on the current thread come before public ones, and bad
 * public files fail with distinct error codes. Tests may swap the public file, so the cleanup
 * re-reads it and clears the module.
 */
package com.telvalia.webmeter.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvalia.host.TestHost;
import com.telvalia.webmeter.enums.DataSourceTypeEnum;
import com.telvalia.webmeter.enums.SaleVersionEnum;
import com.telvalia.webmeter.exception.WebmeterException;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebMeterInfoTest {

    /**
     * 以给定内容替换通用模块参数文件，重新初始化通用参数
     */
    private static void initWithPublicFile(String text) {
        TestHost.withResource("webmeter/webmeter.properties", text, WebMeterInfo::initWebmeterParams);
    }

    @BeforeAll
    static void loadWithShippedFiles() {
        // Fails early if the shipped demo module was not loaded, since other tests select it.
        assertTrue(WebMeterInfo.hasModule("demo"));
    }

    @AfterEach
    void restore() {
        WebMeterInfo.removeModuleName();
        WebMeterInfo.initWebmeterParams();
    }

    @Test
    void moduleIsPerThreadAndItsValuesComeBeforePublicOnes() throws Exception {
        initWithPublicFile("sale_name=Vue_V1\ndata_source_type=oracle\nmeterBrandName=public\nonlyPublic=x\n");
        assertEquals(SaleVersionEnum.Vue_V1, WebMeterInfo.getSaleNameEnum());
        // The lowercase value oracle still maps to ORACLE.
        assertEquals(DataSourceTypeEnum.ORACLE, WebMeterInfo.getDataSourceTypeEnum());

        WebMeterInfo.setModuleName("demo");
        // demo comes from the module file and x falls back to the public file. A key found in
        // neither file gives the supplied default.
        assertEquals("demo", WebMeterInfo.getString("meterBrandName"));
        assertEquals("x", WebMeterInfo.getString("onlyPublic"));
        assertEquals("d", WebMeterInfo.getString("missing", "d"));
        // 其他线程未选择模块，只读通用参数
        assertEquals("public", CompletableFuture.supplyAsync(() -> WebMeterInfo.getString("meterBrandName")).get());
        assertNull(CompletableFuture.supplyAsync(WebMeterInfo::getModuleName).get());
    }

    @Test
    void unknownModuleIsRejected() {
        WebmeterException e = assertThrows(WebmeterException.class, () -> WebMeterInfo.setModuleName("nope"));
        assertTrue(e.getMessage().contains("ERR02"), e.getMessage());
    }

    @Test
    void publicFileErrorsHaveTheirOwnCodes() {
        // Each case pairs a public file with the code its error message must contain: ERR04 for no
        // sale_name, ERR03 for an unknown sale_name, ERR06 for no data_source_type and ERR05 for
        // an unknown data_source_type.
        String[][] cases = {
                {"data_source_type=mysql\n", "ERR04"},
                {"sale_name=V9\ndata_source_type=mysql\n", "ERR03"},
                {"sale_name=Vue_V2\n", "ERR06"},
                {"sale_name=Vue_V2\ndata_source_type=db2\n", "ERR05"},
        };
        for (String[] c : cases) {
            WebmeterException e = assertThrows(WebmeterException.class, () -> initWithPublicFile(c[0]));
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
    }
}
