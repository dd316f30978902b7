package com.telvalia.webmeter.tools.sql;

public class MySQLDialect extends DataSourceDialect {

    @Override
    public String getSql(String sql) {
        // Whole words only, so identifiers that contain these names stay as they are; text inside
        // string literals is still rewritten.
        sql = sql.replaceAll("\\b(nvl|NVL|isnull|ISNULL)\\b", "ifnull")
                .replaceAll("\\b(sysdate|SYSDATE|getdate|GETDATE)\\(\\)", "now()");
        return sql;
    }
}
