/*
 * Tests settlement of a meter reading through the SettlementManage bean of the shared host. Each
 * test resets six tables and seeds one customer with balance 300, one meter brand and one archive
 * row (id 11, legacy user id 21) with base 100, balance 500 and four prior readings. It also
 * registers a pricing logic that charges 2 per unit and records each quantity it is asked to
 * price. Tests that change the revenue version through WebMeterInfo rely on the reset to Vue_V3
 * after each test, otherwise the setting stays for later tests.
 */
package com.telvalia.webmeter.common.basic.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telvalia.host.TestHost;
import com.telvalia.logic.LogicServer;
import com.telvalia.webmeter.tools.WebMeterInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 结算：宿主 Spring 上下文中的 SettlementManage（事务代理），计价逻辑 gasfeeCalculate 由测试注册（每方 2 元）
 */
class SettlementManageTest {

    private JdbcTemplate jdbc;
    /**
     * The quantities passed to the pricing logic, in call order, so a test can check which usage
     * was priced.
     */
    private JSONArray pricedValues;

    @BeforeEach
    void rows() throws Exception {
        jdbc = TestHost.jdbc();
        for (String table : new String[]{"t_userfiles", "t_userinfo", "t_gasbrand", "t_handplan", "t_chargeprice", "t_sellinggas"}) {
            jdbc.update("DELETE FROM " + table);
        }
        jdbc.update("INSERT INTO t_userinfo (f_userinfo_id, f_balance, f_user_type, f_gasproperties, f_user_name,"
                + " f_userinfo_code, f_address) VALUES (7, 300, '民用', '居民', '张三', 'U7', '一号路')");
        jdbc.update("INSERT INTO t_gasbrand (id, f_meter_brand, f_meter_type) VALUES (3, 'demo', '物联网表')");
        jdbc.update("INSERT INTO t_userfiles (f_userfiles_id, f_user_id, f_userinfo_id, f_meternumber, f_gasbrand_id,"
                + " f_user_type, f_gasproperties, f_meter_base, f_balance_amount, f_meteread_number, f_meteread_date)"
                + " VALUES (11, 21, 7, 'M11', 3, '民用', '居民', 100, 500, 4, '2020-01-01 08:00:00')");
        pricedValues = new JSONArray();
        // For a quantity q the logic returns charge 2q, price id 1 and one tier line; for example,
        // q = 10 gives chargenum 20 and a line of 10 units at 2 costing 20.
        TestHost.bean(LogicServer.class).register("gasfeeCalculate", params -> {
            double gas = params.getDouble("value");
            pricedValues.put(gas);
            return new JSONObject().put("chargenum", gas * 2).put("priceId", 1).put("chargeprice", new JSONArray()
                    .put(new JSONObject().put("f_price_name", "一阶").put("f_price", 2).put("f_gas", gas).put("f_money", gas * 2)));
        });
    }

    @AfterEach
    void restoreSaleVersion() {
        // Vue_V3 is restored because tests that set no version expect it.
        WebMeterInfo.setSaleName("Vue_V3");
    }

    /**
     * Builds reading params from the id passed as userId (the archive id under Vue_V3, the legacy
     * id 21 under V1 and V2 in these tests), the new meter reading and fixed read and insert
     * times.
     */
    private static JSONObject reading(int userId, double tableBase) {
        return new JSONObject().put("userId", userId).put("f_tablebase", tableBase)
                .put("f_hand_date", "2026-12-12 10:00:00").put("f_insert_date", "2026-12-12 10:00:01");
    }

    private Map<String, Object> userFile() {
        return jdbc.queryForMap("SELECT * FROM t_userfiles WHERE f_userfiles_id = 11");
    }

    private List<Map<String, Object>> plans() {
        return jdbc.queryForList("SELECT * FROM t_handplan");
    }

    @Test
    void settlesAReadingOnTheUserFile() throws Exception {
        // Under Vue_V3 userId 11 is the archive key. Reading 110 against base 100 gives 10 units
        // priced at 20, so balance 500 becomes 480.
        JSONObject result = TestHost.bean(SettlementManage.class).settlement(reading(11, 110));

        assertEquals(500, result.getDouble("lastBalance"));
        assertEquals(480, result.getDouble("balance"));
        Map<String, Object> plan = plans().get(0);
        assertEquals(10, ((Number) plan.get("f_oughtamount")).intValue());
        assertEquals("已抄表", plan.get("f_meter_state"));
        assertEquals("demo", plan.get("f_meter_brand"));
        Map<String, Object> price = jdbc.queryForMap("SELECT * FROM t_chargeprice");
        assertEquals("抄表划价", price.get("f_type"));
        assertEquals("有效", price.get("f_state"));
        assertEquals(plan.get("id"), price.get("f_hand_id"));
        Map<String, Object> file = userFile();
        assertEquals(110, ((Number) file.get("f_meter_base")).intValue());
        assertEquals(480, ((Number) file.get("f_balance_amount")).intValue());
        // The total is asserted as 20, the same figure as the charge, not the 10 units.
        assertEquals(20, ((Number) file.get("f_total_usegas_amount")).intValue());
        assertEquals(5, file.get("f_meteread_number"));
        // This path writes no sale row.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_sellinggas", Integer.class));
    }

    @Test
    void vueV1TakesTheBalanceFromTheUserAndRecordsTheSale() throws Exception {
        WebMeterInfo.setSaleName("Vue_V1");
        // Under Vue_V1 the reading uses legacy id 21 and the balance comes from the customer
        // record, so 300 − 20 leaves 280. A sale row links the plan and the price record.
        JSONObject result = TestHost.bean(SettlementManage.class).settlement(reading(21, 110));

        assertEquals(300, result.getDouble("lastBalance"));
        assertEquals(280, jdbc.queryForObject("SELECT f_balance FROM t_userinfo WHERE f_userinfo_id = 7", Integer.class));
        Map<String, Object> sale = jdbc.queryForMap("SELECT * FROM t_sellinggas");
        assertEquals(20, ((Number) sale.get("f_preamount")).intValue());
        assertEquals(sale.get("id"), plans().get(0).get("f_sell_id"));
        assertEquals(sale.get("id"), jdbc.queryForObject("SELECT f_charge_id FROM t_chargeprice", Integer.class));
        assertEquals("抄表划价", jdbc.queryForObject("SELECT f_charge_type FROM t_chargeprice", String.class));
    }

    @Test
    void vueV2TakesTheBalanceFromTheUserFile() throws Exception {
        WebMeterInfo.setSaleName("Vue_V2");
        // Vue_V2 also uses id 21 but keeps the balance on the archive row, so 500 becomes 480 as
        // under V3.
        JSONObject result = TestHost.bean(SettlementManage.class).settlement(reading(21, 110));

        assertEquals(500, result.getDouble("lastBalance"));
        assertEquals(480, ((Number) userFile().get("f_balance_amount")).intValue());
    }

    @Test
    void dayModeSavesNoPlanAndKeepsTheBase() throws Exception {
        // The last read time is set to now and the reading is settled with enableDaySettlement; in
        // this case the test expects nothing priced, no plan written and the base kept.
        jdbc.update("UPDATE t_userfiles SET f_meteread_date = NOW()");
        JSONObject result = TestHost.bean(SettlementManage.class)
                .settlement(reading(11, 110).put("enableDaySettlement", true));

        assertEquals(0, plans().size());
        assertEquals(100, result.getDouble("useGas"));
        assertEquals(0, pricedValues.getDouble(0));
        assertEquals(100, ((Number) userFile().get("f_meter_base")).intValue());
    }

    @Test
    void firstReportIsIgnored() throws Exception {
        // A null last read time with isFirstIgnore prices the usage as 0, yet a plan is still
        // saved and the base moves to 110.
        jdbc.update("UPDATE t_userfiles SET f_meteread_date = NULL");
        TestHost.bean(SettlementManage.class).settlement(reading(11, 110).put("isFirstIgnore", true));

        assertEquals(0, pricedValues.getDouble(0));
        assertEquals(0, ((Number) plans().get(0).get("f_oughtamount")).intValue());
        assertEquals(110, ((Number) userFile().get("f_meter_base")).intValue());
    }

    @Test
    void negativeUsageIsPricedAsZeroAndKeepsTheBase() throws Exception {
        // 90 − 100 = −10: the plan records −10 with state 未抄表, the price record is 无效, 0 is priced
        // and the base stays 100.
        TestHost.bean(SettlementManage.class).settlement(reading(11, 90));

        assertEquals(0, pricedValues.getDouble(0));
        Map<String, Object> plan = plans().get(0);
        assertEquals(-10, ((Number) plan.get("f_oughtamount")).intValue());
        assertEquals("未抄表", plan.get("f_meter_state"));
        assertEquals("无效", jdbc.queryForObject("SELECT f_state FROM t_chargeprice", String.class));
        assertEquals(100, ((Number) userFile().get("f_meter_base")).intValue());
    }

    @Test
    void aPricingFailureRollsEverythingBack() throws Exception {
        // 计价结果缺少价格明细：抄表计划已保存后才失败
        TestHost.bean(LogicServer.class).register("gasfeeCalculate",
                params -> new JSONObject().put("chargenum", 20).put("priceId", 1));
        SettlementManage settlementManage = TestHost.bean(SettlementManage.class);
        // The bean is taken from the context because the rollback comes from its transaction
        // proxy.
        assertThrows(Exception.class, () -> settlementManage.settlement(reading(11, 110)));

        // No plan row, base 100 and reading count 4 show that every write of the failed call was
        // rolled back.
        assertEquals(0, plans().size());
        assertEquals(100, ((Number) userFile().get("f_meter_base")).intValue());
        assertEquals(4, userFile().get("f_meteread_number"));
    }
}
