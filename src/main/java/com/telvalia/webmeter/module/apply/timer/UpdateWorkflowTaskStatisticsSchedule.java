/*
 * Once an hour, under the prod profile only, recomputes task statistics for customer applications
 * and writes them back through partialSave. doJob takes a snapshot of every apply and apply step,
 * groups the steps by apply_id and fixes currentTime. It then runs the employee pass, the process
 * pass and the project pass, and all three read that same snapshot. Because the three fields are
 * shared state, the update methods give correct results only after doJob has filled them.
 */
package com.telvalia.webmeter.module.apply.timer;

import com.telvalia.entity.EntityServer;
import com.telvalia.sql.SqlServer;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 更新客户申请的统计信息
 */
@Component
@Profile("prod")
@Transactional
public class UpdateWorkflowTaskStatisticsSchedule {

    @Autowired
    SqlServer sqlServer;

    @Autowired
    EntityServer entityServer;

    /**
     * Snapshot of all applies. Each row carries id, state (1 means completed), the current step_id
     * and the process_name and project_name read below.
     */
    private JSONArray applyList;
    private String currentTime;
    /**
     * Steps keyed by apply_id. An apply with no steps has no key here, and the passes treat it as
     * having no step to check.
     */
    private Map<Integer, List<JSONObject>> applyStepMap;

    /**
     * Fires at minute and second zero of every hour.
     */
    @Scheduled(cron = "0 0 * * * ?")
    public void doJob() throws Exception {
        applyList = sqlServer.query("getApply", "", 0);
        JSONArray applyStepList = sqlServer.query("getApplyStep", "", 0);
        applyStepMap = new HashMap<>(256);
        for (Object stepObject : applyStepList) {
            JSONObject step = (JSONObject) stepObject;
            int applyId = step.getInt("apply_id");
            // The first step of an apply creates its list, and later steps are appended in query
            // order.
            List<JSONObject> list = applyStepMap.computeIfAbsent(applyId, k -> new ArrayList<>(8));
            list.add(step);
        }
        // A minute-precision timestamp, saved as f_update_time and also used as the time of
        // unsubmitted steps when deciding overdue status.
        currentTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        // The employee pass sorts each step list in place; the later passes don't depend on that
        // order.
        updateEmployeeTaskStatistics();
        updateEntryStatistics("process");
        updateEntryStatistics("project");
    }

    /**
     * 更新流程和项目的任务信息
     *
     * @param entryName {@code project} or {@code process}
     * @throws Exception 更新失败的错误
     */
    public void updateEntryStatistics(String entryName) throws Exception {
        // The column to group by, e.g. process gives process_name, which is saved as
        // f_process_name.
        String keyName = entryName + "_name";
        Map<String, JSONObject> resultMap = new HashMap<>(128);
        for (Object applyObject : applyList) {
            JSONObject apply = (JSONObject) applyObject;
            // Each distinct name gets one row, created with zero counters by its first apply.
            // Example: three applies under one process with states 1, 0 and 0, one open one past
            // its deadline, give total 3, completed 1, in progress 2, overdue 1.
            JSONObject entryStatisticsData = resultMap.computeIfAbsent(apply.getString(keyName),
                    k -> {
                        JSONObject data = new JSONObject();
                        data.put("f_" + keyName, apply.getString(keyName));
                        data.put("f_progress_task_num", 0);
                        data.put("f_overdue_num", 0);
                        data.put("f_total_tasks", 0);
                        data.put("f_completed_tasks_num", 0);
                        data.put("f_update_time", currentTime);
                        return data;
                    });

            // 总任务数
            jsonObjectKeyIncrement("f_total_tasks", entryStatisticsData);

            // 已完成的任务数
            if (apply.getInt("state") == 1) {
                jsonObjectKeyIncrement("f_completed_tasks_num", entryStatisticsData);
            }

            // 进行中的任务数 - 已结束 = 未完成
            if (apply.getInt("state") != 1) {
                jsonObjectKeyIncrement("f_progress_task_num", entryStatisticsData);

                // 逾期任务数
                List<JSONObject> stepList = applyStepMap.get(apply.getInt("id"));
                // 流程为空不统计逾期
                if (stepList != null) {
                    // Only the step matching the apply's current step_id is checked, and the break
                    // keeps an apply from counting as overdue twice.
                    for (JSONObject step : stepList) {
                        // 当前节点超时
                        if (step.getInt("step_id") == apply.getInt("step_id")
                                && isTaskOverdue(step)) {
                            jsonObjectKeyIncrement("f_overdue_num", entryStatisticsData);
                            break;
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, JSONObject> entry : resultMap.entrySet()) {
            // One save per name into t_apply_process_statistics or t_apply_project_statistics.
            entityServer.partialSave("t_apply_" + entryName + "_statistics", entry.getValue());
        }
    }

    public void updateEmployeeTaskStatistics() throws Exception {
        // Each returned employee row is filled with the counters below and saved back as it is.
        JSONArray employeeList = sqlServer.query("getAllEmployee", "");
        for (Object e : employeeList) {
            JSONObject employee = (JSONObject) e;
            String employeeName = employee.getString("f_employee_name");

            int todoNum = 0;
            int overdueNum = 0;
            int totalTasks = 0;
            int completedTasksNum = 0;
            for (Object applyObject : applyList) {
                JSONObject apply = (JSONObject) applyObject;
                List<JSONObject> stepList = applyStepMap.get(apply.getInt("id"));
                // 流程为空不进行统计
                if (stepList == null) {
                    continue;
                }
                boolean isCompleted = false;
                boolean isJoinIn = false;
                boolean isTimeout = false;

                // 排序
                stepList.sort(Comparator.comparingInt(o -> o.getInt("step_id")));

                // The handler field is split on commas and each part is compared exactly with
                // f_employee_name. Only steps naming this employee change the flags.
                for (JSONObject step : stepList) {
                    // 该节点处理人（逗号分隔）包含此员工
                    if (Arrays.asList(step.getString("handler").split(",")).contains(employeeName)) {

                        // 待办数量
                        if (apply.getInt("state") != 1 && apply.getInt("step_id") == step.getInt("step_id")) {
                            todoNum++;
                        }
                        if (apply.getInt("state") != 1 && apply.getInt("step_id") == step.getInt("step_id")) {
                            isTimeout = isTaskOverdue(step);
                        }
                        // 是否完成
                        if (!isCompleted && apply.getInt("state") == 1) {
                            // Completed and joined count an apply once, however many of its steps
                            // name the employee.
                            isCompleted = true;
                        }
                        // 是否参与
                        if (!isJoinIn) {
                            isJoinIn = true;
                        }

                    }
                }

                if (isCompleted) {
                    completedTasksNum++;
                }
                if (isJoinIn) {
                    totalTasks++;
                }
                if (isTimeout) {
                    overdueNum++;
                }
            }
            employee.put("f_todo_num", todoNum);
            employee.put("f_overdue_num", overdueNum);
            employee.put("f_overdue_rate", Math.round((double) overdueNum / todoNum * 100));
            employee.put("f_total_tasks", totalTasks);
            employee.put("f_completed_tasks_num", completedTasksNum);
            employee.put("f_update_time", currentTime);
            entityServer.partialSave("t_apply_employee_task_statistics", employee);
        }
    }

    /**
     * optInt yields 0 for an absent key, so a counter starts from zero.
     */
    private void jsonObjectKeyIncrement(String key, JSONObject o) {
        o.put(key, o.optInt(key) + 1);
    }

    /**
     * 任务是否超时
     *
     * @param step 任务节点
     * @return true 已超时
     */
    private boolean isTaskOverdue(JSONObject step) {
        // A missing deadline gives an empty string, and a step without a deadline is never overdue.
        String deadline = step.optString("deadline");
        // Times are compared as strings, so the order holds only when deadline and step_date share
        // currentTime's fixed-width yyyy-MM-dd HH:mm layout.
        String submitDate = step.optString("step_date");
        // 任务未提交则为当前时间
        return !deadline.isEmpty() && (submitDate.isEmpty() ? currentTime : submitDate).compareTo(deadline) > 0;
    }
}
