/*
 * Rewrites the platform's null-check and current-date function names in SQL into their Oracle
 * forms.
 */
package com.telvalia.webmeter.tools.sql;

public class OracleDialect extends DataSourceDialect {
    @Override
    public String getSql(String sql) {
        // 平台的日期及非空函数转为Oracle写法，substr与||保持不变
        sql = sql.replaceAll("\\b(isnull|ISNULL)\\b", "nvl")
                .replaceAll("\\b(sysdate|SYSDATE|getdate|GETDATE)\\b(\\(\\))?", "sysdate");
        return sql;
    }
}
