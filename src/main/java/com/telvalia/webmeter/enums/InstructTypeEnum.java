/*
 * Enumerates the instruction types, each with a Chinese display value that serves as the default
 * instruction title in the builder and as the lookup key for toType.
 */
package com.telvalia.webmeter.enums;

import java.util.stream.Stream;

/**
 * 指令类型枚举，直接用于代码当中
 *
 */
public enum InstructTypeEnum {

    /**
     * 远程开户
     */
    OpenAccount("远程开户"),
    /**
     * 初始化
     */
    Initialization("初始化"),
    /**
     * 远程注销
     */
    ChangeMeter("远程注销"),
    /**
     * 远程充值
     */
    GasRecharge("远程充值"),
    /**
     * 远程调价
     */
    SetPrice("远程调价"),
    /**
     * 余额同步
     */
    ChargeMeter("余额同步"),
    /**
     * 阀门控制
     */
    ValveControl("阀门控制"),
    /**
     * 设置参数
     */
    SetParams("设置参数"),
    /**
     * 读取参数
     */
    ReadParams("读取参数"),
    /**
     * 同步区域
     */
    SyncAreas("同步区域"),
    /**
     * 同步地址
     */
    SyncAddress("同步地址"),
    /**
     * 同步气价类型
     */
    SyncPriceType("同步气价类型"),
    /**
     * 同步气价计划
     */
    DetailPrice("同步气价计划"),
    /**
     * 同步气表档案
     */
    SyncFiles("同步气表档案"),
    /**
     * 远程抄表
     */
    HandPlan("远程抄表"),
    /**
     * 远程校时
     */
    SetTime("远程校时"),
    /**
     * 设置IP
     */
    SetIP("设置IP"),
    /**
     * 结束下发
     */
    CloseConnection("结束下发"),
    /**
     * 远程维护
     */
    Safeguard("远程维护"),
    /**
     * 清除故障
     */
    ClearError("清除故障"),
    /**
     * 升级指令下发
     */
    UpdateMeter("升级"),
    /**
     * 卡号绑定
     */
    BindCard("卡号绑定");

    private final String value;

    InstructTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Matches on the display value, not the constant name: toType("远程注销") returns ChangeMeter,
     * while toType("ChangeMeter") returns null. A null argument also returns null, because equals
     * is called on each constant's value.
     */
    public static InstructTypeEnum toType(String value) {
        return Stream.of(InstructTypeEnum.values())
                .filter(p -> p.value.equals(value)).findAny().orElse(null);
    }

    /**
     * True only when the text equals one of the display values exactly, including case and
     * spacing.
     */
    public static boolean is(String value) {
        return toType(value) != null;
    }

    public String getValue() {
        return this.value;
    }

}
