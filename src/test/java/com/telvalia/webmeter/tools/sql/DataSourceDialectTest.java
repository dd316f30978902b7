/*
 * Checks that each SQL dialect rewrites the platform's function calls for its database.
 */
package com.telvalia.webmeter.tools.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataSourceDialectTest {

    private static final String SQL = "select nvl(a,0), isnull(b,1), substr(c,1,2), d || e, sysdate() from t";
    private static final String NAMES = "select substring(c,1,2), f_sysdate, f_nvl_flag from t";

    @Test
    void rewritesPlatformFunctionsPerDatabase() {
        // MySQL maps nvl and isnull to ifnull and sysdate() to now(). SQL Server uses isnull,
        // substring, + and getdate(). Oracle uses nvl and a bare sysdate.
        assertEquals("select ifnull(a,0), ifnull(b,1), substr(c,1,2), d || e, now() from t",
                new MySQLDialect().getSql(SQL));
        assertEquals("select isnull(a,0), isnull(b,1), substring(c,1,2), d + e, getdate() from t",
                new SqlServerDialect().getSql(SQL));
        // 只替换整个函数名
        assertEquals(NAMES, new SqlServerDialect().getSql(NAMES));
        assertEquals("select nvl(a,0), nvl(b,1), substr(c,1,2), d || e, sysdate from t",
                new OracleDialect().getSql(SQL));
    }
}
