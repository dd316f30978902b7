/*
 * Active only under the prod profile, this job runs daily at 19:01:00. It pages through the result
 * of `getAllDeviceAndMeter` and passes each row to the `deviceLostContact` logic. Pages of 200
 * rows are fetched until an empty page comes back. A failure in one row's logic is logged and
 * skipped, while a failure fetching a page ends the whole run.
 */
package com.telvalia.webmeter.timer;

import com.telvalia.rs.LogicService;
import com.telvalia.rs.SqlService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 设备失联数据同步定时任务
 */

@Component
@Profile("prod")
public class SyncDeviceLostContactTimer {
    @Autowired
    private LogicService logicService;

    @Autowired
    private SqlService sqlService;

    private final Logger LOGGER = LogManager.getLogger(SyncDeviceLostContactTimer.class);

    @Scheduled(cron = "0 1 19 * * ?")
    public void runDataSync() {
        LOGGER.info("=====开始执行同步设备失联数据任务=====");
        int pageNo = 1;
        int pageSize = 200;
        try {
            while (true) {
                // The query receives the page number, the page size and the parameter object
                // {"data":{"day":3}} as a JSON string.
                JSONArray resultArray = new JSONArray(sqlService
                        .txExecute("getAllDeviceAndMeter", pageNo, pageSize
                                , new JSONObject().put("data", new JSONObject().put("day", 3)).toString()
                        ));
                LOGGER.info("======开始执行业务，第{}批次，本批次共{}条=====", pageNo, resultArray.length());
                // The loop exits on the first empty page. Example: with 450 rows, pages 1 to 3
                // hold 200, 200 and 50 rows, and page 4 comes back empty.
                if (resultArray.isEmpty()) {
                    break;
                }
                resultArray.forEach(item -> {
                    runLogic("deviceLostContact", (JSONObject) item);
                });
                // `pageNo` is advanced before logging, so the completion message prints `pageNo -
                // 1` to name the batch just finished.
                pageNo++;
                LOGGER.info("======第{}批次执行完成=====", pageNo - 1);
            }
        } catch (Exception e) {
            LOGGER.error("失联设备数据同步失败", e);
            return;
        }
        LOGGER.info("失联设备数据同步完成");
    }

    /**
     * Catching here keeps one row's failure from stopping the rest of the page and the remaining
     * pages.
     */
    private void runLogic(String logicName, JSONObject data) {
        try {
            // The row is passed to the logic as its JSON text.
            logicService.xtSave(logicName, data.toString());
        } catch (Exception ex) {
            LOGGER.error("Logic执行失败", ex);
        }
    }
}
