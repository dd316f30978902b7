/*
 * 替身（stand-in）：宿主平台的实体服务。partialSave 按表主键更新行中给出的列（行中有主键时），
 * 否则（或没有该主键的行时）插入；值作为 JDBC 参数绑定。经 Spring JDBC 执行，加入 Spring 事务。
 */
package com.telvalia.entity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;

public class EntityServer {

    private final JdbcTemplate jdbcTemplate;

    public EntityServer(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * @return {"id": 主键值}
     */
    public String partialSave(String table, JSONObject row) {
        return jdbcTemplate.execute((Connection connection) -> {
            String key = primaryKey(connection, table);
            List<String> columns = new ArrayList<>(row.keySet());
            List<Object> values = new ArrayList<>();
            StringBuilder sql = new StringBuilder();
            Object id = row.opt(key);
            if (id != null && id != JSONObject.NULL) {
                columns.remove(key);
                sql.append("UPDATE ").append(table).append(" SET ");
                for (String column : columns) {
                    sql.append(values.isEmpty() ? "" : ", ").append(column).append(" = ?");
                    values.add(value(row.get(column)));
                }
                sql.append(" WHERE ").append(key).append(" = ?");
                values.add(value(id));
                try (PreparedStatement statement = bind(connection.prepareStatement(sql.toString()), values)) {
                    if (statement.executeUpdate() > 0) {
                        return new JSONObject().put("id", id).toString();
                    }
                }
                // 没有该主键的行：连同主键插入
                columns.add(key);
                values.clear();
                sql.setLength(0);
            }
            sql.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", columns))
                    .append(") VALUES (");
            for (String column : columns) {
                sql.append(values.isEmpty() ? "?" : ", ?");
                values.add(value(row.get(column)));
            }
            sql.append(")");
            try (PreparedStatement statement = bind(connection.prepareStatement(sql.toString(),
                    Statement.RETURN_GENERATED_KEYS), values)) {
                statement.executeUpdate();
                if (columns.contains(key)) {
                    return new JSONObject().put("id", row.get(key)).toString();
                }
                ResultSet keys = statement.getGeneratedKeys();
                return new JSONObject().put("id", keys.next() ? keys.getObject(1) : JSONObject.NULL).toString();
            }
        });
    }

    private static String primaryKey(Connection connection, String table) throws java.sql.SQLException {
        try (ResultSet keys = connection.getMetaData().getPrimaryKeys(connection.getCatalog(), null, table)) {
            return keys.next() ? keys.getString("COLUMN_NAME") : "id";
        }
    }

    private static Object value(Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        return value instanceof JSONObject || value instanceof JSONArray ? value.toString() : value;
    }

    private static PreparedStatement bind(PreparedStatement statement, List<Object> values)
            throws java.sql.SQLException {
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i));
        }
        return statement;
    }
}
