/*
 * Builds archive-key conditions whose column name depends on the configured revenue version.
 */
package com.telvalia.webmeter.tools;

import com.telvalia.webmeter.enums.SaleVersionEnum;

/**
 * 营收版本兼容工具：各版本表档案的主键不同（Vue_V3 为 f_userfiles_id，其他版本为 f_user_id）
 */
public class CompatTools {

    /**
     * 获取当前营收版本下表档案的主键名
     */
    public static String getUserFilesId() {
        return WebMeterInfo.getSaleNameEnum() == SaleVersionEnum.Vue_V3 ? "f_userfiles_id" : "f_user_id";
    }

    /**
     * 按表档案主键查询档案的条件
     *
     * @param userId 表档案主键值
     */
    public static String getBasicCondition(String userId) {
        // Doubling single quotes keeps the value inside the SQL literal; for example a'b becomes
        // f_user_id = 'a''b' when the version is not Vue_V3. A null userId throws
        // NullPointerException.
        return getUserFilesId() + " = '" + userId.replace("'", "''") + "'";
    }
}
