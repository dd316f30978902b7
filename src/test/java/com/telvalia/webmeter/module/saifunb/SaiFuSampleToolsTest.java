/*
 * Saves a flow curve through SaiFuSampleTools inside a session from the host's SessionFactory,
 * then reads the table back with JDBC. The second save carries the id of the first row, so it
 * updates that row instead of adding one.
 */
package com.telvalia.webmeter.module.saifunb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvalia.host.TestHost;

import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.internal.SessionImpl;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 流量曲线经宿主的 Hibernate 会话保存（实体名 t_flow_curve）
 */
class SaiFuSampleToolsTest {

    /**
     * Opens a new session and transaction for each call and commits before the session closes, so
     * the separate JDBC reads see the row. The cast is needed because save takes a SessionImpl.
     */
    private static void save(JSONObject curve) throws Exception {
        try (Session session = TestHost.bean(SessionFactory.class).openSession()) {
            session.beginTransaction();
            new SaiFuSampleTools().save(curve, (SessionImpl) session);
            session.getTransaction().commit();
        }
    }

    @Test
    void savesAndUpdatesAFlowCurve() throws Exception {
        JdbcTemplate jdbc = TestHost.jdbc();
        // The table is emptied so that queryForMap finds exactly one row.
        jdbc.update("DELETE FROM t_flow_curve");
        save(new JSONObject().put("f_meternumber", "S1").put("f_hand_date", "2026-12-01").put("f_flow_curve_value", "1,2,3"));
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM t_flow_curve");
        assertEquals("1,2,3", row.get("f_flow_curve_value"));
        // The date is compared through its string form, whatever type JDBC returns for the column.
        assertEquals("2026-12-01", row.get("f_hand_date").toString());

        // The id string from the first row points this save at the existing row; no hand date is
        // given this time.
        save(new JSONObject().put("id", row.get("id").toString()).put("f_meternumber", "S1").put("f_flow_curve_value", "4,5"));
        assertEquals("4,5", jdbc.queryForObject("SELECT f_flow_curve_value FROM t_flow_curve", String.class));
        // One row only, so the second save updated the row rather than inserting a new one.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM t_flow_curve", Integer.class));
    }
}
