/*
 * Cuts to eight characters after removing hyphens, so any input shorter than that throws
 * StringIndexOutOfBoundsException.
 */
package com.telvalia.webmeter.module.ticket;

//修改日期字符串，或者说修改f_submit_date字段的值，用于工单生成流水号

/**
 * <br/>
 * 输入：[2020-04-27 09:50:00]<br/>
 * 输出：[20200427]<br/>
 *
 */
public class FormatDateStrForSerialNumber {

    public String modifyString(String date) {
        date = date.replaceAll("-", "");
        return date.substring(0, 8);
    }
}
