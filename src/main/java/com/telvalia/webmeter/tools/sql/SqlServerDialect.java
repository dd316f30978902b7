package com.telvalia.webmeter.tools.sql;

public class SqlServerDialect extends DataSourceDialect {
    @Override
    public String getSql(String sql) {
        // Whole words only, so "substring" and names such as f_sysdate stay as they are; "sysdate"
        // and "sysdate()" both become "getdate()".
        sql = sql.replaceAll("\\b(nvl|NVL)\\b", "isnull")
                .replace("||", "+")
                .replaceAll("\\b(substr|SUBSTR)\\b", "substring")
                .replaceAll("\\b(sysdate|SYSDATE)\\b(\\(\\))?", "getdate()");
        return sql;
    }
}
