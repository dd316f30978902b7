package com.telvalia.webmeter.entity;

/**
 * <tablename name="meteread">
 * tablebase 表基名，数据分月存储，表名是meteread表＋月份的组成，比如当月的数据在meteread6
 * jval 水量/气量
 * price 单价
 * times 抄表次数
 * batteryLevel 电池电压
 * signal 信号强度  (粒度：1格~ 5格)
 * electricity 电量剩余(粒度：0.1%)
 * valveState 阀门状态(0：关阀；1：开阀；2：异常；3：预警-即将欠费)
 * magneticInterference 抗磁干扰(0：未发生；1：发生)
 * LowLithiumBattery 锂电池电压偏低(0：未发生；1：发生)
 * LostLithiumBattery 无锂电池(0：锂电池正常；1：无锂电池)
 * LowLithiumBattery2 锂电池低电压报警(0：锂电池电压正常；1：电压≤2.6V)
 * meterDebitAmt 热表结余金额
 * uploadType 水表消息上报
 * networkShutValve 水表远程关阀
 * snr 水表信噪比
 * wmprepaytype 热量单价
 * operatingModeFlow 实时速度(工况)
 * standardConditionFlow 实时速度(标况)
 * factoryCurrentSpeed 实时速度(工业)
 * standardCurrentSpeed 实时速度(标准)
 * operatingModeTotal 累计(工况)
 * standardConditionTotal 累计(标况)
 * leakageFlag 合闸漏气等
 * abnormalFlow 持续异常流量
 * isTilt 持续小流量（管道是否倾斜）
 * pulseDisconnection 断开报警（断开累计）
 * reedSwitchException 干簧管异常（异常磁场累计）
 * timesException 反向报警（流向异常累计）
 * leakageFlag 合闸漏气等
 * LackOfGasFlag 欠气量预警
 * SplitAlarm  分离报警
 * externalAlarm  外部报警
 * </tablename>
 */
public class meteread {
    // 表基名
    public static String tablebase;
    // 水量
    public static String jval;
    // 单价
    public static String price;
    // 抄表次数
    public static String times;
    // 电池电压
    public static String batteryLevel;
    // 信号强度（1格~5格）
    public static String signal;
    // 电量剩余(粒度：0.1%)
    public static String electricity;
    // 阀门状态(0：关阀；1：开阀；2：异常；3：预警-即将欠费)
    public static String valveState;
    /**
     * 抗磁干扰(0：未发生；1：发生)
     */
    public static String magneticInterference;
    /**
     * 锂电池电压偏低(0：未发生；1：发生)
     */
    public static String LowLithiumBattery;
    /**
     * 无锂电池(0：锂电池正常；1：无锂电池)
     */
    public static String LostLithiumBattery;
    /**
     * 锂电池低电压报警(0：锂电池电压正常；1：锂电池低电压报警)
     */
    public static String LowLithiumBattery2;
    /**
     * 热表结余金额
     */
    public static String meterDebitAmt;
    /**
     * 水表消息上报
     */
    public static String uploadType;
    /**
     * 水表远程关阀
     */
    public static String networkShutValve;
    /**
     * 水表信噪比
     */
    public static String snr;
    /**
     * 热量单价
     */
    public static String wmprepaytype;
    /**
     * 实时速度(工况)
     */
    public static String operatingModeFlow;
    /**
     * 实时速度(标况)
     */
    public static String standardConditionFlow;
    /**
     * 实时速度(工业)
     */
    public static String factoryCurrentSpeed;
    /**
     * 实时速度(标准)
     */
    public static String standardCurrentSpeed;
    /**
     * 累计(工况)
     */
    public static String operatingModeTotal;
    /**
     * 累计(标况)
     */
    public static String standardConditionTotal;

    //合闸漏气等
    public static String leakageFlag;
    //漏气报警
    public static String gasLeakage;
    /**
     * 持续异常流量
     */
    public static String abnormalFlow;
    /**
     * 持续小流量（管道是否倾斜）
     */
    public static String isTilt;
    /**
     * 断开报警（断开累计）
     */
    public static String pulseDisconnection;
    /**
     * 干簧管异常（异常磁场累计）
     */
    public static String reedSwitchException;
    /**
     * 反向报警（流向异常累计）
     */
    public static String timesException;
    /**
     * 欠气量预警（剩余气量报警）
     */
    public static String LackOfGasFlag;
    /**
     * 分离报警
     */
    public static String SplitAlarm;
    /**
     * 外部报警
     */
    public static String externalAlarm;
    /**
     * 分离报警日期
     */
    public static String SplitAlarmDate;
    /**
     * Left without a description, unlike the neighbouring fields. Like every field here it is a
     * static String that nothing in this class ever assigns, so its value is null until other code
     * sets it, and any write is shared process-wide rather than per reading.
     */
    public static String XTIpllStopFlag;
    /**
     * 表的状态
     */
    public static String dieMeter;
    /**
     * 卡模块
     */
    public static String dieMeter2;
    /**
     * 阀门异常
     */
    public static String valveException;
}
