/*
 * Buffers callback messages in a static concurrent queue shared by all instances. Each doBusiness
 * call drains part of it by handing tasks to a new fixed thread pool. Each task polls one message
 * and runs the logic named in its logicName field. A failure from LogicServer is logged and not
 * rethrown.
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
 * 物联网表服务结算回调任务：回调信息放入队列中，本任务进行消费处理。
 * 此处回调信息里已包含要执行的逻辑名
 */
@Component
public class WebMeterCallBackTimer {

    private static final Logger log = Logger.getLogger(WebMeterCallBackTimer.class);

    /**
     * LogicServer
     */
    @Autowired
    private LogicServer logicServer;

    private static final Queue<JSONObject> callBackQueue = new ConcurrentLinkedQueue<>();

    /**
     * 线程数
     */
    private int threadCount = 4;

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * 加入队列
     */
    public static void add(JSONObject msg) {
        callBackQueue.add(msg);
    }

    /**
     * 队列处理
     */
    public void doBusiness() {
        //多线程执行回调处理
        ExecutorService service = Executors.newFixedThreadPool(threadCount);
        // The bound is inclusive, so with the default of 4 threads five tasks are submitted and at
        // most five messages are taken per call. The remaining messages wait for a later call.
        for (int i = 0; i <= threadCount; i++) {
            service.execute(new Thread(() -> {
                //不同线程取走队列中不同的消息
                JSONObject data = callBackQueue.poll();
                if (data != null) {
                    String logicName = data.getString("logicName");
                    runLogic(logicName, data);
                }
            }));
        }
        // shutdown lets submitted tasks finish but returns without waiting for them.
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
