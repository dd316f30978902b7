/*
 * Runs a batch pass that moves pending records from the database to the meter platform and feeds
 * the platform's replies back into named logic runs. main sets a busy flag, then calls a fixed
 * sequence of steps, each in its own try/catch, so a failing step is printed and the next step
 * still runs. Every step counts its rows with a named query, reads them in pages of 500, sends
 * each page through IWebMeter and passes the reply under key "all" to a LogicServer run. The three
 * price steps first pass each page through a logic run that builds the payload to send. The flag
 * is cleared when the pass ends, whatever its outcome.
 */
package com.telvalia.webmeter;

import com.telvalia.logic.LogicServer;
import com.telvalia.sql.SqlServer;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class Timer
{
    /**
     * Guards the check-and-set and the reset of isBusy, so two callers synchronising on this lock
     * cannot both see it false and both start a pass.
     */
    private final Object lock = new Object();

    /**
     * True from the moment a pass starts until its finally block runs; because it is static, every
     * Timer instance shares it.
     */
    private static boolean isBusy = false;

    private static Logger log = Logger.getLogger(Timer.class);

    /**
     * Supplies each step's row count, read from key n of queryTotal's result, and its pages of
     * rows; every call here passes a query name and an empty last argument.
     */
    @Autowired
    private SqlServer sqlServer;

    /**
     * Receives each platform reply under key all and, for the price steps, also builds the
     * payload; each step uses its own run name.
     */
    @Autowired
    private LogicServer logicServer;

    private String customerStateChangeSql;

    private String syncFileSql;


    //阀控上传sql
    private String valveControlSql;

    private String chargesMeterSql;

    //创建片区sql
    private String createAreaSql;

    private String valveStateSql;

    private String customerStateChangeLogic;

    private String syncFileLogic;

    private String valveControlLogic;

    private String chargesMeterLogic;

    //调价上传logic
    private String priceChangeLogic;

    //创建片区logic
    private String createAreaLogic;

    /**
     * Every step sends its pages through this: chargesMeter serves chargesMeter, cancelMeter,
     * bufeikoufei and changeMeterTotalGas, and syncFile serves the four file steps.
     */
    @Autowired
    private IWebMeter webMeter;

    /**
     * Steps run in a fixed order: area creation and the three file syncs come before the price,
     * meter, valve, charge and customer-state steps. Any database changes made by earlier logic
     * runs are therefore already in place when later steps count and query their rows.
     */
    public void main()
    {
        // 上次任务未结束时直接返回，不清除其忙碌标记
        synchronized (lock)
        {
            if (isBusy)
            {
                // Logged at debug level only, so a skipped pass leaves no trace under a higher log
                // level.
                log.debug("\u4e0a\u6b21\u4efb\u52a1\u6b63\u5728\u8fdb\u884c\uff0c\u8bf7\u7b49\u5f85\u3002\u3002\u3002\u3002\u3002\u3002");
                return;
            }
            // Set while the lock is still held, so the check and the set form one step for callers
            // using the same lock.
            isBusy = true;
        }
        try
        {
            log.debug("\u5f00\u59cb\u7269\u8054\u8868\u64cd\u4f5c\uff0c\u8bf7\u7b49\u5f85\u3002\u3002\u3002\u3002\u3002\u3002");

            // Each step has its own catch that prints the stack trace and moves on; the success
            // line prints only when the step returns without throwing, so a step that stops after
            // sending some pages prints no success line.
            try
            {
                //创建片区
                createArea();
                System.out.println("=============\u521b\u5efa\u7247\u533a\u6210\u529f==================");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                //档案同步(建档)
                syncCreateFile();
                System.out.println("===========================\u6863\u6848\u540c\u6b65\u6210\u529f\uff01(\u5efa\u6863)=================================");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                // 档案同步(变更)
                syncChangeFile();
                System.out.println("===========================\u6863\u6848\u540c\u6b65\u6210\u529f\uff01(\u53d8\u66f4)=================================");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                // 档案同步(换表)
                syncMeterFile();
                System.out.println("===========================\u6863\u6848\u540c\u6b65\u6210\u529f\uff01(\u6362\u8868)=================================");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                changeMeterPriceChange();
                System.out.println("========================\u6362\u8868\u8c03\u4ef7\u5b8c\u6210\uff01===============================");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try {
                changeMeterTotalGas();
                System.out.println("========================\u6362\u8868\u8bbe\u7f6e\u7d2f\u8ba1\u7528\u6c14\u91cf\u5b8c\u6210\uff01===============================");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try
            {
                meterFileChange();
                System.out.println("=============\u8868\u5177\u6863\u6848\u53d8\u66f4\u6210\u529f==================");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                //开户调价获取
                openAccountPriceChange();
                System.out.println("============\u5f00\u6237\u8c03\u4ef7\u83b7\u53d6\u6210\u529f\uff01===============");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                valveControl();
                System.out.println("============\u9600\u63a7\u83b7\u53d6\u6210\u529f\uff01===============");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                //充值
                chargesMeter();
                System.out.println("================\u5145\u503c\u6210\u529f\uff01================");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                //冲正
                cancelMeter();
                System.out.println("================\u51b2\u6b63\u6210\u529f\uff01================");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                //补费扣费
                bufeikoufei();
                System.out.println("================\u8865\u8d39\u6263\u8d39\u6210\u529f\uff01================");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                //调价
                priceChange();
                System.out.println("=============\u8c03\u4ef7\u6210\u529f\uff01==================");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                // 客户启用状态变更
                customerEnableStateChange();
                System.out.println("========================\u5ba2\u6237\u542f\u7528\u72b6\u6001\u53d8\u66f4\u5b8c\u6210\uff01===============================");

            } catch (Exception e)
            {
                e.printStackTrace();
            }


            try
            {
                //客户禁用状态变更
                customerDisableStateChange();
                System.out.println("========================\u5ba2\u6237\u7981\u7528\u72b6\u6001\u53d8\u66f4\u5b8c\u6210\uff01===============================");

            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                // 客户注销状态变更
                customerCancelStateChange();
                System.out.println("========================\u5ba2\u6237\u6ce8\u9500\u72b6\u6001\u53d8\u66f4\u5b8c\u6210\uff01===============================");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            // Cleared under the same lock it was set under, and in finally, so an Error or
            // exception thrown by a step still frees the next pass.
            synchronized (lock)
            {
                isBusy = false;
            }
        }
    }


    // 创建片区
    private void createArea() throws Exception
    {
        // Paging example: n = 1200 gives i = 0, 500, 1000 and pages 1, 2, 3, as the platform counts
        // pages from 1. n = 0 skips the loop, so nothing is sent. Because queryTotal is read once,
        // rows added during the loop wait for the next run.
        int n = sqlServer.queryTotal("createAreaSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("createAreaSql", page, 500, "");
            log.debug("\u521b\u5efa\u5c0f\u533a\u6240\u53d1\u9001\u7684\u6570\u636e\u4e3a:" + sends);
            // If this call or the logic run throws, the loop ends: earlier pages have already been
            // sent and handed on, and later pages wait for the next pass.
            JSONArray result = webMeter.createArea(sends);
            log.debug("\u521b\u5efa\u5c0f\u533a\u6240\u53d1\u9001\u7684\u6570\u636e\u4e3a:" + result);
            JSONObject param = new JSONObject();
            param.put("all", result);
            // The whole reply array goes to the AreaSync run under key all; nothing here inspects
            // it.
            logicServer.run("AreaSync", param);
        }
    }

    // 客户启用状态变更
    private void customerEnableStateChange() throws Exception
    {
        // The three customer-state steps share this shape and the customerStateChange endpoint;
        // they differ only in query name and logic run name.
        int n = sqlServer.queryTotal("customerStateChangeSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("customerStateChangeSql", page, 500, "");

            JSONArray result = webMeter.customerStateChange(sends);
            JSONObject param = new JSONObject();
            param.put("all", result);
            // StateChange receives the replies for this query; the next two steps send through the
            // same endpoint but hand their replies to their own runs.
            logicServer.run("StateChange", param);
        }
    }

    //客户禁用状态变更
    private void customerDisableStateChange() throws Exception
    {
        int n = sqlServer.queryTotal("customerStateChangeStopSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("customerStateChangeStopSql", page, 500, "");

            JSONArray result = webMeter.customerStateChange(sends);
            JSONObject param = new JSONObject();
            param.put("all", result);
            logicServer.run("StateChangeStop", param);
        }
    }

    // 客户注销状态变更
    private void customerCancelStateChange() throws Exception
    {
        int n = sqlServer.queryTotal("customerStateChangeCancellSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("customerStateChangeCancellSql", page, 500, "");

            JSONArray result = webMeter.customerStateChange(sends);
            JSONObject param = new JSONObject();
            param.put("all", result);
            logicServer.run("StateChangeCancell", param);
        }
    }

    //档案同步 （物联网信息）建档
    private void syncCreateFile() throws Exception
    {
        // The four file steps call the same endpoint with the same payload shape; they differ in
        // query name, logged text and logic run name.
        int n = sqlServer.queryTotal("syncFileSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("syncFileSql", page, 500, "");
            log.debug("\u6863\u6848\u540c\u6b65(\u5efa\u6863)\u6240\u53d1\u9001\u7684\u6570\u636e\u4e3a:" + sends);
            JSONObject jo = new JSONObject();
            // Each page is wrapped in an object, with refreshCache set to the string "1" and row
            // holding the page array, which the object overload of send then posts.
            jo.put("refreshCache", "1");
            jo.put("row", sends);
            JSONArray result = webMeter.syncFile(jo);
            log.debug("\u6863\u6848\u540c\u6b65(\u5efa\u6863)\u6240\u8fd4\u56de\u7684\u6570\u636e\u4e3a:" + result);
            JSONObject param = new JSONObject();
            param.put("all", result);
            // SyncFile receives each page's reply before the next page is queried, so the query
            // for a later page runs after that logic run has finished.
            logicServer.run("SyncFile", param);
        }
    }

    //档案同步 （物联网信息） 变更
    private void syncChangeFile() throws Exception
    {
        int n = sqlServer.queryTotal("syncFileChangeSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("syncFileChangeSql", page, 500, "");
            log.debug("\u6863\u6848\u540c\u6b65(\u53d8\u66f4)\u6240\u53d1\u9001\u7684\u6570\u636e\u4e3a:" + sends);
            JSONObject jo = new JSONObject();
            jo.put("refreshCache", "1");
            jo.put("row", sends);
            JSONArray result = webMeter.syncFile(jo);
            log.debug("\u6863\u6848\u540c\u6b65(\u53d8\u66f4)\u6240\u53d1\u9001\u7684\u6570\u636e\u4e3a:" + result);
            JSONObject param = new JSONObject();
            param.put("all", result);
            logicServer.run("SyncFileChange", param);
        }
    }

    //档案同步 （物联网 信息）换表
    private void syncMeterFile() throws Exception
    {
        int n = sqlServer.queryTotal("syncFileMeterSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("syncFileMeterSql", page, 500, "");
            log.debug("\u6863\u6848\u540c\u6b65(\u6362\u8868)\u6240\u53d1\u9001\u7684\u6570\u636e\u4e3a:" + sends);
            JSONObject jo = new JSONObject();
            jo.put("refreshCache", "1");
            jo.put("row", sends);
            JSONArray result = webMeter.syncFile(jo);
            log.debug("\u6863\u6848\u540c\u6b65(\u6362\u8868)\u6240\u8fd4\u56de\u7684\u6570\u636e\u4e3a:" + result);
            JSONObject param = new JSONObject();
            param.put("all", result);
            logicServer.run("SyncFileMeter", param);
        }
    }

    // 表具档案变更
    private void meterFileChange() throws Exception
    {
        int n = sqlServer.queryTotal("meterFileChange", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("meterFileChange", page, 500, "");
            log.debug("\u8868\u5177\u6863\u6848\u53d8\u66f4\u6240\u53d1\u9001\u7684\u6570\u636e\u4e3a:" + sends);
            JSONObject jo = new JSONObject();
            jo.put("refreshCache", "1");
            jo.put("row", sends);
            // Meter file changes go through the same syncFile endpoint and payload shape as the
            // customer file syncs; only the query and the run name differ.
            JSONArray result = webMeter.syncFile(jo);
            log.debug("\u8868\u5177\u6863\u6848\u53d8\u66f4\u6240\u8fd4\u56de\u7684\u6570\u636e\u4e3a:" + result);
            JSONObject param = new JSONObject();
            param.put("all", result);
            logicServer.run("MeterFileChange", param);
        }
    }

    //阀控
    private void valveControl() throws Exception
    {
        // Valve commands are counted, paged and sent the same way; with a count of 0, no request
        // is made and ValveControl is not run.
        int n = sqlServer.queryTotal("valveControlSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("valveControlSql", page, 500, "");
            log.debug("\u9600\u63a7\u53d1\u9001\u7684\u6570\u636e:" + sends);
            JSONArray result = webMeter.valveControl(sends);
            log.debug("\u9600\u63a7\u8fd4\u56de\u7684\u6570\u636e:" + result);
            JSONObject param = new JSONObject();
            param.put("all", result);
            logicServer.run("ValveControl", param);
        }
    }

    //物联网系统充值
    private void chargesMeter() throws Exception
    {
        // chargesMeter, cancelMeter, bufeikoufei and changeMeterTotalGas all post to the
        // chargesMeter endpoint; the query name decides which rows are sent, and the run name
        // decides which logic receives the reply.
        int n = sqlServer.queryTotal("chargesMeterSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("chargesMeterSql", page, 500, "");
            log.debug("\u7269\u8054\u7f51\u8868\u5145\u503c\u53d1\u9001\u7684\u6570\u636e:" + sends);
            JSONArray result = webMeter.chargesMeter(sends);
            log.debug("\u7269\u8054\u7f51\u8868\u5145\u503c\u8fd4\u56de\u7684\u6570\u636e:" + result);
            JSONObject param = new JSONObject();
            param.put("all", result);
            logicServer.run("ChargerMeter", param);
        }
    }


    //物联网系统冲正
    private void cancelMeter() throws Exception
    {
        int n = sqlServer.queryTotal("chongzhengMeterSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("chongzhengMeterSql", page, 500, "");
            log.debug("\u7269\u8054\u7f51\u8868\u51b2\u6b63\u53d1\u9001\u7684\u6570\u636e:" + sends);
            // Uses the same endpoint as charging; rows from chongzhengMeterSql are sent unchanged,
            // and the reply goes to ChongzhengMeter.
            JSONArray result = webMeter.chargesMeter(sends);
            log.debug("\u7269\u8054\u7f51\u8868\u51b2\u6b63\u8fd4\u56de\u7684\u6570\u636e:" + result);
            JSONObject param = new JSONObject();
            param.put("all", result);
            logicServer.run("ChongzhengMeter", param);
        }
    }

    //物联网系统补费扣费
    private void bufeikoufei() throws Exception
    {
        int n = sqlServer.queryTotal("bufeikoufeiSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("bufeikoufeiSql", page, 500, "");
            log.debug("\u7269\u8054\u7f51\u8868\u8865\u8d39\u6263\u8d39\u53d1\u9001\u7684\u6570\u636e:" + sends);
            // Again uses the chargesMeter endpoint, with rows from bufeikoufeiSql and the reply
            // handed to bufeikoufei.
            JSONArray result = webMeter.chargesMeter(sends);
            log.debug("\u7269\u8054\u7f51\u8868\u8865\u8d39\u6263\u8d39\u8fd4\u56de\u7684\u6570\u636e:" + result);
            JSONObject param = new JSONObject();
            param.put("all", result);
            logicServer.run("bufeikoufei", param);
        }
    }

    //调价
    private void priceChange() throws Exception
    {
        int n = sqlServer.queryTotal("getStairSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("getStairSql", page, 500, "");
            log.debug("\u8c03\u4ef7\u53d1\u9001\u7684\u6570\u636e:" + sends);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("all", sends);
            // Rows are not sent as they are read: the page goes to GetSendData under key all, and
            // its return value becomes the request body.
            Object o = logicServer.run("GetSendData", jsonObject);
            // The cast requires GetSendData to return a JSONArray; any other type throws
            // ClassCastException, which ends this step for the pass.
            JSONArray result = webMeter.priceChange((JSONArray) o);
            log.debug("\u8c03\u4ef7\u8fd4\u56de\u7684\u6570\u636e:" + result);
            JSONObject param = new JSONObject();
            param.put("all", result);
            // PriceChange receives the platform reply, not the payload that GetSendData built.
            logicServer.run("PriceChange", param);
        }
    }

    //开户调价获取
    private void openAccountPriceChange() throws Exception
    {
        int n = sqlServer.queryTotal("openAccountPriceChangeSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("openAccountPriceChangeSql", page, 500, "");
            log.debug("\u5f00\u6237\u8c03\u4ef7\u53d1\u9001\u7684\u6570\u636e:" + sends);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("all", sends);
            // Follows the same two-stage pattern as priceChange, but GetSendPriceData builds the
            // payload from the open-account rows.
            Object o = logicServer.run("GetSendPriceData", jsonObject);
            JSONArray result = webMeter.priceChange((JSONArray) o);
            log.debug("\u5f00\u6237\u8c03\u4ef7\u8fd4\u56de\u7684\u6570\u636e:" + result);
            JSONObject param = new JSONObject();
            param.put("all", result);
            logicServer.run("openAccountPriceChange", param);
        }
    }

    //换表调价获取
    private void changeMeterPriceChange() throws Exception
    {
        int n = sqlServer.queryTotal("changeMeterPriceChangeSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("changeMeterPriceChangeSql", page, 500, "");
            // A page can come back empty even when the count was positive; for example, if the
            // count was 600 but page 2 returns no rows, page 2 is skipped, so neither the logic
            // runs nor the HTTP call happen for it.
            if (sends.length() == 0) {
                continue;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("all", sends);
            log.debug("\u6362\u8868\u8c03\u4ef7\u6574\u7406\u524d\u53d1\u9001\u7684\u6570\u636e:" + jsonObject);
            Object o = logicServer.run("GetSendChangeMeterPriceData", jsonObject);
            // The cast happens here before sending, so a non-array result fails while logging,
            // before any request is made.
            log.debug("\u6362\u8868\u8c03\u4ef7\u53d1\u9001\u7684\u6570\u636e:" + (JSONArray) o);
            JSONArray result = webMeter.priceChange((JSONArray) o);
            log.debug("\u6362\u8868\u8c03\u4ef7\u8fd4\u56de\u7684\u6570\u636e:" + result);
            JSONObject param = new JSONObject();
            param.put("all", result);
            // Reached only for non-empty pages, so changeMeterPriceChange never runs for an empty
            // page.
            logicServer.run("changeMeterPriceChange", param);
        }
    }

    //换表设置累计用气量推送
    private void changeMeterTotalGas() throws Exception {
        // Posts each page unchanged through the chargesMeter endpoint, with no payload-building
        // logic run, and hands the reply to changeMeterTotalGas.
        int n = sqlServer.queryTotal("changeMeterTotalGasSql", "").getInt("n");
        for (int i = 0; i < n; i += 500)
        {
            int page = i / 500 + 1;
            JSONArray sends = sqlServer.query("changeMeterTotalGas", page, 500, "");
            log.debug("\u6362\u8868\u8c03\u4ef7\u53d1\u9001\u7684\u6570\u636e:" + sends);
            JSONArray result = webMeter.chargesMeter(sends);
            log.debug("\u6362\u8868\u8c03\u4ef7\u8fd4\u56de\u7684\u6570\u636e:" + result);
            JSONObject param = new JSONObject();
            param.put("all", result);
            logicServer.run("changeMeterTotalGas", param);
        }
    }
}
