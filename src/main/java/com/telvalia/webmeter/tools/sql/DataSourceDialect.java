package com.telvalia.webmeter.tools.sql;

/**
 * 平台sql语法转换
 */
public abstract class DataSourceDialect {

    /**
     * Implementations rewrite platform SQL functions into the target database's syntax, per the
     * table below.
     */
    abstract public String getSql(String sql);
}

/*
    日期函数：
    平台：sysdate()、sysdate、getdate、getdate()
    sqlserver：getdate()
    mysql：now()

    非空拼接函数
    平台：nvl、NVL、isnull、ISNULL
    sqlserver：isnull
    mysql：ifnull

    截取
    平台：substr
    sqlserver：substring

    ||拼接
    平台：||
    sqlserver：+
 */
