/*
 * 替身（stand-in）：宿主平台的命名 SQL 服务。命名 SQL 取自类路径 sql/<name>.sql，
 * 其中 #{path} 为绑定的 JDBC 参数，${path} 为调用方给出的 SQL 片段（items、tableName、condition 等），
 * path 按点号取自参数对象（如 data.f_meter_brand，位置参数为 0、1…）。经 Spring JDBC 执行，加入 Spring 事务；
 * 页码从 1 开始。
 */
package com.telvalia.sql;

import com.af.plugins.JsonTools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StreamUtils;

public class SqlServer {

    private static final Pattern PLACEHOLDER = Pattern.compile("([#$])\\{([^}]+)}");

    private final JdbcTemplate jdbcTemplate;

    public SqlServer(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public JSONArray query(String name, JSONObject params) {
        return query(name, params, 0);
    }

    public JSONArray query(String name, String params) {
        return query(name, toParams(params), 0);
    }

    public JSONArray query(String name, String params, int pageSize) {
        return query(name, toParams(params), pageSize);
    }

    /**
     * @param pageSize 只取第一页的条数，0 表示全部
     */
    public JSONArray query(String name, JSONObject params, int pageSize) {
        return pageSize > 0 ? query(name, 1, pageSize, params) : select(named(name, params), null);
    }

    public JSONArray query(String name, int pageNo, int pageSize, String params) {
        return query(name, pageNo, pageSize, toParams(params));
    }

    private JSONArray query(String name, int pageNo, int pageSize, JSONObject params) {
        return select(named(name, params), new Object[]{pageSize, (pageNo - 1) * pageSize});
    }

    /**
     * @return {"n": 条数}
     */
    public JSONObject queryTotal(String name, String params) {
        Statement statement = named(name, toParams(params));
        Long n = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM (" + statement.sql + ") total_",
                Long.class, statement.args.toArray());
        return new JSONObject().put("n", n);
    }

    /**
     * 执行模块拼出的 SQL 文本
     */
    public int run(String sql) {
        return jdbcTemplate.update(sql);
    }

    public int runSQL(String sql) {
        return run(sql);
    }

    /**
     * 执行命名 SQL，位置参数按 0、1… 引用
     */
    public int runSQL(String name, Object[] args) {
        Statement statement = named(name, new JSONObject().put("args", new JSONArray(args)));
        return jdbcTemplate.update(statement.sql, statement.args.toArray());
    }

    private JSONArray select(Statement statement, Object[] page) {
        String sql = statement.sql;
        List<Object> args = new ArrayList<>(statement.args);
        if (page != null) {
            sql = sql + " LIMIT ? OFFSET ?";
            args.add(page[0]);
            args.add(page[1]);
        }
        JSONArray rows = new JSONArray();
        for (Map<String, Object> row : jdbcTemplate.queryForList(sql, args.toArray())) {
            rows.put(new JSONObject(row));
        }
        return rows;
    }

    private static JSONObject toParams(String params) {
        return params == null || params.trim().isEmpty() ? new JSONObject() : JsonTools.convertToJson(params);
    }

    private static Statement named(String name, JSONObject params) {
        String text;
        try (InputStream in = SqlServer.class.getClassLoader().getResourceAsStream("sql/" + name + ".sql")) {
            if (in == null) {
                throw new IllegalArgumentException("没有命名SQL：" + name);
            }
            text = StreamUtils.copyToString(in, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        Statement statement = new Statement();
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer sql = new StringBuffer();
        while (matcher.find()) {
            String path = matcher.group(2).trim();
            Object value = path.matches("\\d+") ? params.getJSONArray("args").opt(Integer.parseInt(path))
                    : params.optQuery("/" + path.replace('.', '/'));
            if (value == JSONObject.NULL) {
                value = null;
            }
            if ("$".equals(matcher.group(1))) {
                matcher.appendReplacement(sql, Matcher.quoteReplacement(String.valueOf(value)));
            } else {
                matcher.appendReplacement(sql, "?");
                statement.args.add(value);
            }
        }
        matcher.appendTail(sql);
        statement.sql = sql.toString();
        return statement;
    }

    private static class Statement {
        private String sql;
        private final List<Object> args = new ArrayList<>();
    }
}
