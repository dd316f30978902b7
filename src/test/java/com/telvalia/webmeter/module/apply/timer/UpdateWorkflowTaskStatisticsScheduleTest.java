/*
 * Seeds three applications, their steps and three employees, runs the statistics job once, and
 * checks the rows it writes per process, per project and per employee. Application 1's current
 * step is overdue, application 2's deadline is far ahead, and application 3 is completed. An
 * employee counts as a handler only when their whole name appears in a step's handler list.
 */
package com.telvalia.webmeter.module.apply.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvalia.host.TestHost;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class UpdateWorkflowTaskStatisticsScheduleTest {

    @Test
    void countsTasksPerProcessProjectAndEmployeeWithOverdueSteps() throws Exception {
        JdbcTemplate jdbc = TestHost.jdbc();
        for (String table : new String[]{"t_apply", "t_apply_step", "t_employee", "t_apply_process_statistics",
                "t_apply_project_statistics", "t_apply_employee_task_statistics"}) {
            // Every table is emptied first, so the counts reflect only the rows seeded below and
            // the fixed ids cannot clash.
            jdbc.update("DELETE FROM " + table);
        }
        // 申请1进行中、当前节点已逾期；申请2进行中、未逾期；申请3已完成
        jdbc.update("INSERT INTO t_apply (id, process_name, project_name, state, step_id) VALUES "
                + "(1, '报装', '一期', 0, 2), (2, '报装', '二期', 0, 1), (3, '维修', '一期', 1, 1)");
        // Employee 1 handles the current step of applications 1 and 2 and appears in a
        // comma-separated handler list on application 3.
        jdbc.update("INSERT INTO t_apply_step (apply_id, step_id, handler, deadline, step_date) VALUES "
                + "(1, 1, '李四', '2020-01-01 10:00', '2020-01-01 09:00'), (1, 2, '张三', '2020-01-02 10:00', NULL),"
                + "(2, 1, '张三', '2999-01-01 10:00', NULL), (3, 1, '张三,李四', '2020-01-01 10:00', '2020-01-01 09:00')");
        // Employee 3's name is a prefix of employee 1's name, so a substring match would wrongly
        // count that employee.
        jdbc.update("INSERT INTO t_employee (id, f_employee_name) VALUES (1, '张三'), (2, '李四'), (3, '张')");

        TestHost.bean(UpdateWorkflowTaskStatisticsSchedule.class).doJob();

        Map<String, Object> process = jdbc.queryForMap("SELECT * FROM t_apply_process_statistics WHERE f_process_name = '报装'");
        // Both applications of this process are in progress and only application 1 is overdue,
        // which gives 2 total, 2 in progress, 1 overdue and 0 completed.
        assertEquals(2, process.get("f_total_tasks"));
        assertEquals(2, process.get("f_progress_task_num"));
        assertEquals(1, process.get("f_overdue_num"));
        assertEquals(0, process.get("f_completed_tasks_num"));
        // This project holds the overdue application 1 and the completed application 3.
        Map<String, Object> project = jdbc.queryForMap("SELECT * FROM t_apply_project_statistics WHERE f_project_name = '一期'");
        assertEquals(1, project.get("f_completed_tasks_num"));
        assertEquals(1, project.get("f_overdue_num"));

        Map<String, Object> zhang = jdbc.queryForMap("SELECT * FROM t_apply_employee_task_statistics WHERE id = 1");
        // Employee 1 has two open tasks (applications 1 and 2), one of them overdue, so the rate
        // is 1 of 2 = 50; with completed application 3 that makes 3 in total.
        assertEquals(2, zhang.get("f_todo_num"));
        assertEquals(1, zhang.get("f_overdue_num"));
        assertEquals(50, zhang.get("f_overdue_rate"));
        assertEquals(3, zhang.get("f_total_tasks"));
        assertEquals(1, zhang.get("f_completed_tasks_num"));
        // 名字只是别人名字的一部分时不算处理人
        assertEquals(0, jdbc.queryForObject("SELECT f_total_tasks FROM t_apply_employee_task_statistics WHERE id = 3", Integer.class));
    }
}
