/*
 * Covers the WeiSiDa money-meter parser on a usage frame, an upload date and an alarm code, and
 * the bookkeeping that DtuManager keeps for DTUs and users.
 */
package com.telvalia.webmeter.module.weisidamoney;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvalia.webmeter.module.weisidatcp.DtuManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 威思达：金额表报文解析与 DTU 管理
 */
class WeiSiDaToolsTest {

    @Test
    void parsesUsageAndDates() throws Exception {
        WeiSiDaMoneyTools tools = new WeiSiDaMoneyTools();
        // The frame is six groups of four hex digits; the 0102 and 0A05 groups produce the two
        // usage fields checked next.
        JSONObject usage = tools.getUsedGasByDate("0102" + "0000" + "0A05" + "0000" + "0000" + "0000");
        assertEquals("0.18", usage.getString("f_naturalgas1"));
        assertEquals("1.65", usage.getString("f_naturalgas3"));
        // The compact date-time form is expanded into a dashed date and a colon-separated time.
        assertEquals("2021-10-04 10:15:00", tools.getOldUploadDateInfo("20211004T101500Z").getString("f_hand_date"));
        assertEquals("上电立即上报", tools.getAlarmInfo("4E").getString("f_upload_type"));
    }

    @Test
    void tracksDtusAndUsers() {
        DtuManager manager = new DtuManager();
        manager.init(new JSONArray().put(new JSONObject().put("f_kuopin_id", "D1").put("other", 1)));
        assertTrue(manager.isHas("D1"));
        // isHas answers true once for a DTU loaded by init, and false on a second call for the
        // same id.
        assertFalse(manager.isHas("D1"));
        manager.userInit(new JSONArray().put(new JSONObject().put("f_meternumber", "M1")));
        // Removing a user returns an array whose first entry reports success.
        assertEquals("success", manager.removeUser("M1").getJSONObject(0).getString("f_sendsuccess"));
        // getFor200(3) returns at least three entries, and the third one has the string index "2".
        assertEquals("2", manager.getFor200(3).getJSONObject(2).getString("index"));
    }
}
