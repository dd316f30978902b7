/*
 * 替身（stand-in）：宿主平台的 SQL 服务接口，在事务中交给 SqlServer 执行命名 SQL。
 */
package com.telvalia.rs;

import com.telvalia.sql.SqlServer;

import org.springframework.transaction.annotation.Transactional;

public class SqlService {

    private final SqlServer sqlServer;

    public SqlService(SqlServer sqlServer) {
        this.sqlServer = sqlServer;
    }

    /**
     * 分页执行命名SQL，页码从1开始，返回JSON数组文本
     */
    @Transactional
    public String txExecute(String name, int pageNo, int pageSize, String params) {
        return sqlServer.query(name, pageNo, pageSize, params).toString();
    }
}
