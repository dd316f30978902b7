package com.telvalia.webmeter.tools.sql;

public class MySQLDialect extends DataSourceDialect {

    @Override
    public String getSql(String sql) {
        // Plain substring replacement, so these names are also rewritten inside identifiers and
        // string literals.
        sql = sql.replaceAll("(nvl|NVL|isnull|ISNULL)", "ifnull")
                .replaceAll("(sysdate|SYSDATE|getdate|GETDATE)\\(\\)", "now()");
        return sql;
    }
}
