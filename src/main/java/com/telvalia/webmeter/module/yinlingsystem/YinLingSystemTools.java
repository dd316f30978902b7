/*
 * Helpers for the YinLing meter integration: a code-to-text table for alarms, random serial
 * numbers, MD5 and Base64 encoding of UTF-8 text, and converters that turn compact dates and
 * report-type codes into display strings. The only shared state is the alarmType map, which the
 * static block fills when the class loads. No method needs another to be called first.
 */
package com.telvalia.webmeter.module.yinlingsystem;

import com.af.plugins.ConvertTools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class YinLingSystemTools {

    /**
     * Four-digit alarm codes, grouped by leading digit, mapped to Chinese names. The static block
     * fills it and getAlarmType reads it.
     */
    public static Map<String, String> alarmType = new HashMap<>();
    /*  初始化错误表  */
    static {
        alarmType.put("1001", "通讯异常");
        alarmType.put("1002", "燃气泄露");
        alarmType.put("1003", "干簧管坏");
        alarmType.put("1004", "存储器坏");
        alarmType.put("1005", "强磁干扰");
        alarmType.put("1006", "死表故障");
        alarmType.put("1007", "阀门漏气");
        alarmType.put("1009", "电池故障");
        alarmType.put("1010", "过流报警");
        alarmType.put("1011", "掉电 ");

        alarmType.put("2001", "强行关阀");
        alarmType.put("2002", "取消强关");
        alarmType.put("2003", "阀门异常");
        alarmType.put("2004", "直读异常");

        alarmType.put("3001", "欠费提醒");
        alarmType.put("3002", "充值提醒(一级)");
        alarmType.put("3003", "充值提醒(二级)");
        alarmType.put("3004", "单价为0");

        alarmType.put("4001", "低电量报警");
        alarmType.put("4002", "外部报警触发");
        alarmType.put("4003", "外部晶振停止");
        alarmType.put("4004", "压力超下限");
        alarmType.put("4005", "压力超上限");
        alarmType.put("4006", "温度超下限");
        alarmType.put("4007", "温度超上限");
        alarmType.put("4008", "流量超下限");
        alarmType.put("4009", "流量超上限");

        alarmType.put("5001", "时钟异常");
        alarmType.put("5002", "读数异常变小");


    }


    public static String getAlarmType(String key){
        // Unknown codes come back unchanged, so "1008", which is absent from the table, returns
        // "1008". The result is never null for a non-null key.
        return alarmType.getOrDefault(key,key);
    }


    /**
     * 生成序列号
     */
    public static String genSerialNo() {
        // Removing the dashes from a random UUID leaves 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Md5加密
     *
     * @param str 待加密字符串
     */
    public static String encodeMd5(String str) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so callers need not declare it.
            throw new RuntimeException(e.getCause() + e.getMessage());
        }
        byte[] result = md.digest(str.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : result) {
            // %X prints a negative byte in its unsigned form, so -1 becomes FF. leftPad turns a
            // single digit such as A into 0A, so each byte gives exactly two uppercase digits and
            // the digest 32 characters.
            String tmp = StringUtils.leftPad(String.format("%X", b), 2, '0');
            sb.append(tmp);
        }
        return sb.toString();
    }

    /**
     * Base64编码
     *
     * @param str 待编码字符串
     */
    public static String encodeString(String str) {
        // The input is turned into UTF-8 bytes before Base64 encoding. The trim drops any leading
        // or trailing whitespace in the encoder's output.
        String encodedStr = ConvertTools.base64Encode(str.getBytes(StandardCharsets.UTF_8));
        return encodedStr.trim();
    }

    /**
     * 格式化时间：20211004转2021-10-04
     */
    public static String formatDate(String date) {
        // Expects at least six characters: four for the year, two for the month, and the rest for
        // the day, so "20211004" becomes "2021-10-04". Shorter input throws
        // StringIndexOutOfBoundsException.
        return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
    }

    /**
     *      将上报类型设置为中文显示
     * @param str 上报类型
     * @return 中文解释的上报类型
     */
    public static String getUploadType(String str) {
        String uploadType;
        // A null str throws NullPointerException at the switch.
        switch (str) {
            case "01":
                uploadType = "自动上报";
                break;
            case "02":
                uploadType = "手动上报";
                break;
            case "03":
                uploadType = "上电上报";
                break;
            case "04":
                uploadType = "掉电上报";
                break;
            case "05":
                uploadType = "报警上报";
                break;
            case "06":
                uploadType = "命令上报";
                break;
            case "07":
                uploadType = "开户上报";
                break;
            case "08":
                uploadType = "购气上报";
                break;
            case "09":
                uploadType = "断网续传";
                break;
            default:
                // Codes outside 01 to 09 keep their raw value in the label, e.g. "10" gives
                // 其他上报(10).
                uploadType = "其他上报(" + str + ")";
                break;
        }
        return uploadType;
    }
}
