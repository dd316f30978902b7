/*
 * Moves a batch of instruction rows, chosen by the caller's `topSQL` query, from a given
 * instruction table into `t_instruct_history`, using SQL written for the data source type. Each
 * branch stages the selected rows in a temporary table, copies them into the history table, then
 * deletes the rows with matching ids from the source table. The class is a @Transactional Spring
 * component, so calls through the Spring proxy run these statements within a transaction.
 */
package com.telvalia.webmeter.timer;

import com.telvalia.sql.SqlServer;
import com.telvalia.webmeter.enums.DataSourceTypeEnum;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 指令数据同步定时任务具体实现模块
 */
@Component
@Transactional
public class InstructSyncTimerMain {
    private static final Logger LOGGER = LogManager.getLogger(InstructSyncTimerMain.class);

    @Autowired
    private SqlServer sqlServer;

    /**
     * `topSQL` must be a complete SELECT whose columns line up with `t_instruct_history`, since
     * every copy uses SELECT *. Both `instructTableName` and `topSQL` are inserted into the SQL
     * text unchanged.
     */
    public void run(DataSourceTypeEnum dataSourceTypeEnum, String instructTableName, String topSQL) throws Exception {
        if (dataSourceTypeEnum == DataSourceTypeEnum.ORACLE) {
            // 先清空临时表
            sqlServer.runSQL("TRUNCATE TABLE temp_history_instruct");
            // 将top数据插入临时表
            sqlServer.runSQL(String.format("INSERT INTO temp_history_instruct SELECT * FROM ( %s ) a", topSQL));
            // 把临时表中数据插入到历史表
            sqlServer.runSQL("INSERT INTO t_instruct_history SELECT * FROM temp_history_instruct");
            // 在原表中删除
            sqlServer.runSQL("DELETE FROM " + instructTableName + " t WHERE exists (SELECT 1 FROM temp_history_instruct h where h.id = t.id)");
        } else if (dataSourceTypeEnum == DataSourceTypeEnum.SQLSERVER) {
            // 全局临时表
            sqlServer.runSQL(String.format("IF OBJECT_ID('tempdb..##temp_history_instruct', 'U') IS NOT NULL DROP TABLE ##temp_history_instruct;\n" +
                            "SELECT * INTO ##temp_history_instruct FROM ( %s ) a;\n" +
                            "INSERT INTO t_instruct_history SELECT * FROM ##temp_history_instruct;\n" +
                            "DELETE FROM " + instructTableName + " WHERE id IN ( SELECT id FROM ##temp_history_instruct);"
                    , topSQL));
        } else {
            // 其他数据库（如Mariadb）下通过execMigrationInstruct执行
            sqlServer.runSQL("execMigrationInstruct", new Object[]{String.format(
                    "DROP TEMPORARY TABLE IF EXISTS temp_history_instruct;\n" +
                            "CREATE TEMPORARY TABLE temp_history_instruct %s;\n" +
                            "INSERT INTO t_instruct_history SELECT * FROM temp_history_instruct;\n" +
                            "DELETE FROM " + instructTableName + " WHERE id IN ( SELECT id FROM temp_history_instruct);"
                    , topSQL)});
        }
    }
}
