/*
 * Runs InstructSyncTimerMain with a selecting query and checks that the chosen instructs move to
 * history and leave the source table. Runs SyncDeviceLostContactTimer over 201 stale devices and
 * one stale meter and checks that each one reaches the deviceLostContact logic, in order.
 */
package com.telvalia.webmeter.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvalia.host.TestHost;
import com.telvalia.webmeter.enums.DataSourceTypeEnum;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 指令迁移与设备失联同步，经宿主 Spring 上下文中的组件
 */
class DataTimersTest {

    @Test
    void migratesTheSelectedInstructsToHistory() throws Exception {
        JdbcTemplate jdbc = TestHost.jdbc();
        jdbc.update("DELETE FROM t_instruct");
        jdbc.update("DELETE FROM t_instruct_history");
        // Two of the three rows match the query, and M2 must stay behind.
        jdbc.update("INSERT INTO t_instruct (f_meternumber, f_instruct_state) VALUES ('M1', '已发送'), ('M2', '待发送'), ('M3', '已发送')");

        // The query decides which rows move; the table name is the table they are taken from.
        TestHost.bean(InstructSyncTimerMain.class).run(DataSourceTypeEnum.MYSQL, "t_instruct",
                "SELECT * FROM t_instruct WHERE f_instruct_state = '已发送'");

        assertEquals(java.util.Arrays.asList("M1", "M3"),
                jdbc.queryForList("SELECT f_meternumber FROM t_instruct_history ORDER BY id", String.class));
        assertEquals(java.util.Collections.singletonList("M2"),
                jdbc.queryForList("SELECT f_meternumber FROM t_instruct", String.class));
    }

    @Test
    void savesEveryLostDeviceAndMeterPageByPage() throws Exception {
        JdbcTemplate jdbc = TestHost.jdbc();
        jdbc.update("DELETE FROM t_userfiles");
        jdbc.update("DELETE FROM t_iot_device");
        // 201 devices with zero-padded numbers D001 to D201, all last seen ten days ago, built
        // from a numbered sequence table.
        jdbc.update("INSERT INTO t_iot_device (f_iot_device_no, f_last_contact_date)"
                + " SELECT CONCAT('D', LPAD(seq, 3, '0')), NOW() - INTERVAL 10 DAY FROM seq_1_to_201");
        // This device was in contact just now, so it must not be reported.
        jdbc.update("INSERT INTO t_iot_device (f_iot_device_no, f_last_contact_date) VALUES ('D999', NOW())");
        // One meter last read five days ago is reported as well.
        jdbc.update("INSERT INTO t_userfiles (f_meternumber, f_meteread_date) VALUES ('M1', NOW() - INTERVAL 5 DAY)");
        // Records the parameters of every deviceLostContact call.
        Map<String, List<JSONObject>> calls = TestHost.recordLogics("deviceLostContact");

        TestHost.bean(SyncDeviceLostContactTimer.class).runDataSync();

        List<JSONObject> saved = calls.get("deviceLostContact");
        // 201 devices plus the one meter; the meter comes first, then the devices in number order.
        assertEquals(202, saved.size());
        assertEquals("M1", saved.get(0).getString("f_device_no"));
        assertEquals("D001", saved.get(1).getString("f_device_no"));
        assertEquals("D201", saved.get(201).getString("f_device_no"));
    }
}
