package com.telvalia.webmeter.tools.sql;

public class SqlServerDialect extends DataSourceDialect {
    @Override
    public String getSql(String sql) {
        // Replacements are unanchored, so "sysdate()" becomes "getdate()()" and "substring" would
        // become "substringing".
        sql = sql.replaceAll("(nvl|NVL)", "isnull")
                .replace("||", "+")
                .replaceAll("(substr|SUBSTR)", "substring")
                .replaceAll("(sysdate|SYSDATE)", "getdate()");
        return sql;
    }
}
