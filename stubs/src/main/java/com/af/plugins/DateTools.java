/*
 * 替身（stand-in）：宿主平台 com.af.plugins 的日期工具，只含模块调用的成员。
 */
package com.af.plugins;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTools {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static String getNow(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * @return yyyy-MM-dd HH:mm:ss 格式的当前时间
     */
    public static String getNow2() {
        return getNow(DATE_TIME);
    }

    /**
     * @return 当前月份（两位数字）
     */
    public static String getNowMonth() {
        return getNow("MM");
    }

    /**
     * @return date 不早于 other 时为 true（yyyy-MM-dd HH:mm:ss 格式）
     */
    public static boolean compareDate(String date, String other) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME);
        return !format.parse(date).before(format.parse(other));
    }
}
