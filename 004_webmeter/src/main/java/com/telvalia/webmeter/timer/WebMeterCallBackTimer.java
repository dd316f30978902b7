/*
 * Collects JSON callback messages in a static concurrent queue that every instance shares, and
 * drains them through LogicServer on a short-lived thread pool. Producers call the static add,
 * then doBusiness builds a pool of threadCount threads, and each task polls one message and runs
 * the logic named by its logicName field. An exception from a logic run is logged, so the other
 * tasks keep going.
 */
package com.telvalia.webmeter.timer;

import com.telvalia.logic.LogicServer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @description 通过logicServer执行回调队列中的业务逻辑
 * @deprecated
 *
 */
@Deprecated
@Component
public class WebMeterCallBackTimer {

    private static final Logger log = Logger.getLogger(WebMeterCallBackTimer.class);

    @Autowired
    private LogicServer logicServer;

    private static final Queue<JSONObject> callBackQueue = new ConcurrentLinkedQueue<>();

    private int threadCount = 4;

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public static void add(JSONObject msg) {
        callBackQueue.add(msg);
    }

    public void doBusiness() {
        ExecutorService service = Executors.newFixedThreadPool(this.threadCount);
        // Submits threadCount + 1 tasks: with the default of 4 that is five, so one call handles
        // at most five queued messages and leaves the rest for a later call.
        for (int i = 0; i <= threadCount; i++) {
            service.execute(new Thread(() -> {
                JSONObject data = callBackQueue.poll();
                if (data != null) {
                    String logicName = data.getString("logicName");
                    runLogic(logicName, data);
                }
            }));
        }
        // shutdown does not wait, so doBusiness returns before the tasks finish.
        service.shutdown();
    }

    private void runLogic(String logicName, JSONObject data) {
        try {
            logicServer.run(logicName, data);
        } catch (Exception e) {
            log.error("【" + logicName + "】出现异常：", e);
        }
    }

}
