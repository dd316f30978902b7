/*
 * 替身（stand-in）：宿主平台 com.af.plugins 的通用工具，只含模块调用的成员。
 */
package com.af.plugins;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonTools {

    private static final Pattern VARIABLE = Pattern.compile("\\{([^}]+)}");

    /**
     * 精确减法 a - b
     */
    public static BigDecimal sub(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b));
    }

    /**
     * 用 map 中的值替换文本里的 {key}，map 中没有的保持原样
     */
    public static String parametricStr(String text, Map<String, ?> map) {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            Object value = map == null ? null : map.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value.toString()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
