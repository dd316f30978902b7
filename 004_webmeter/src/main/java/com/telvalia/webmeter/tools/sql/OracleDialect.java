package com.telvalia.webmeter.tools.sql;

public class OracleDialect extends DataSourceDialect {
    @Override
    public String getSql(String sql) {
        // 平台的日期及非空函数转为Oracle写法，substr与||保持不变
        sql = sql.replaceAll("(isnull|ISNULL)", "nvl")
                .replaceAll("(sysdate|SYSDATE|getdate|GETDATE)(\\(\\))?", "sysdate");
        return sql;
    }
}
