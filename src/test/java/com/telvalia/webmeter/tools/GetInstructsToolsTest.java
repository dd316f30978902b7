/*
 * Checks how GetInstructsTools maps an instruct type to the current module's logic and run
 * template, and how it picks the next instruct to send. The module is chosen per thread through
 * WebMeterInfo, so each test sets it first and the cleanup clears it.
 */
package com.telvalia.webmeter.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * 指令映射：webmeter/mainInstructs.json、webmeter/mainInstructTemplates.json，示例模块配置了 highPriorityCommandTypeList
 */
class GetInstructsToolsTest {

    @AfterEach
    void clearModule() {
        // Clearing the module here keeps one test's choice from leaking into the next test that
        // runs on the same thread.
        WebMeterInfo.removeModuleName();
    }

    @Test
    void mapsInstructsToTheModulesLogicAndTemplate() {
        WebMeterInfo.setModuleName("demo");
        assertEquals("demoValveControl", GetInstructsTools.getInstruct("阀门控制"));
        assertEquals("syncValveControlRunTemplate", GetInstructsTools.getInstructTemplate("阀门控制"));
        // The template lookup still gives syncBasicRunTemplate for this type, but the logic lookup
        // below throws because the module maps no logic for it.
        assertEquals("syncBasicRunTemplate", GetInstructsTools.getInstructTemplate("远程校时"));
        assertThrows(RuntimeException.class, () -> GetInstructsTools.getInstruct("远程校时"));
    }

    @Test
    void thePublicModuleRunsInDebug() {
        WebMeterInfo.setModuleName("webmeter");
        assertEquals("debug", GetInstructsTools.getInstruct("阀门控制"));
        assertEquals("syncBasicRunTemplate", GetInstructsTools.getInstructTemplate("阀门控制"));
        assertThrows(RuntimeException.class, () -> GetInstructsTools.getInstruct("远程校时"));
    }

    @Test
    void waitSendInstructFollowsTheHighPriorityList() {
        JSONArray instructs = new JSONArray()
                .put(new JSONObject().put("id", 1).put("f_instruct_type", "远程抄表"))
                .put(new JSONObject().put("id", 2).put("f_instruct_type", "远程充值"))
                .put(new JSONObject().put("id", 3).put("f_instruct_type", "阀门控制"));
        WebMeterInfo.setModuleName("demo");
        // The entry with id 3 wins although it is last, so array order alone does not decide. Once
        // that entry is removed, id 2 is chosen over id 1.
        assertEquals(3, GetInstructsTools.getWaitSendInstruct(instructs).getInt("id"));
        instructs.remove(2);
        assertEquals(2, GetInstructsTools.getWaitSendInstruct(instructs).getInt("id"));
        // An empty array gives null rather than throwing.
        assertNull(GetInstructsTools.getWaitSendInstruct(new JSONArray()));
        // 没有配置优先级的模块按顺序取第一条
        WebMeterInfo.setModuleName("XianFengSystem");
        assertEquals(1, GetInstructsTools.getWaitSendInstruct(instructs).getInt("id"));
    }
}
