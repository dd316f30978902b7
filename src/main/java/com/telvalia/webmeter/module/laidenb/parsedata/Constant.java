/*
 * Gathers the frame bytes and the four-hex-digit command codes for this meter protocol, plus two
 * mutable static switches that control encryption. Codes are plain strings, so callers compare
 * them with string offsets. getCommonData, for example, matches WriteRequestSessionKeyFlag and
 * WriteSetSessionKeyFlag at character 24 of an ack.
 */
package com.telvalia.webmeter.module.laidenb.parsedata;

public class Constant {
    /**
     * These are public, static and not final, so any code can change them for the whole process.
     */
    public static Boolean isEencrypt = true;  //限定数据是否加密
    public static Boolean isEencryptS = true;  //限定数据是否加密

    /**
     * These are instance methods that act on the static field, so a setter call through any
     * instance changes the value every caller sees.
     */
    public Boolean getIsEencryptS() {
        return isEencryptS;
    }

    public void setIsEencryptS(Boolean isEencryptS) {
        Constant.isEencryptS = isEencryptS;
    }

    /**
     * The head, meter type and end bytes each fit in one byte, written as two hex characters.
     */
    public static  final byte CMDHead = 0x68;
    public static final byte CMDMeterType = 0x30;
    public static final byte CMDEndFlag = 0x16;


    public static final String WriteReplyBindCardInfoFlag = "8008";     //写回复绑定卡表信息

    public static final String WriteBindCardInfoFlag = "8808";     //写绑定卡表信息

    public static final String WriteSettleDayFlag = "8103";     //写日结算日

    public static final String WriteCheckMeterDayFlag = "8104";     //写表底查询日

    public static final String WriteBuyMoneyFlag = "8105";     //写购买金额

    public static final String WriteKeyVersion = "8106";     //写密钥版本

    public static final String ReportDataFlag = "8800";     //周期上报的数据

    public static final String WritePriceFlag = "8801";     //读取价格信息返回

    public static final String WriteGetMeterParamFlag = "8802";     //读取表参数返回

    public static final String WriteGetRecordsFlag = "8830";     //上送远程开关阀记录

    public static final String WriteGet24HoursRecordsFlag = "8840";     //上送24小时用气量

    public static final String WriteSetMeterNoFlag = "A018";     //远程设置表号

    public static final String WriteSetResetMeterFlag = "AA01";     //远程重置表

    public static final String WriteSetRepairMeterFlag = "AA02";     //远程修复赎回码

    public static final String WriteSetSafeCheckFlag = "AA04";     //远程密钥安全性检测

    public static final String WriteGetModuleInfoFlag = "8860";     //远程查询模块参数

    /**
     * Query codes 8871 to 8876 pair with set codes A871 to A876 by their last two digits,
     * alternating sync time and IP for slots 1 to 3.
     */
    public static final String WriteGetReportTimeOneFlag = "8871";  //远程查询上报同步时间1

    public static final String WriteGetReportIPOneFlag = "8872";  //远程查询上报Ip1

    public static final String WriteGetReportTimeTwoFlag = "8873";  //远程查询上报同步时间2

    public static final String WriteGetReportIPTwoFlag = "8874";  //远程查询上报Ip2

    public static final String WriteGetReportTimeThreeFlag = "8875";  //远程查询上报同步时间3

    public static final String WriteGetReportIPThreeFlag = "8876";  //远程查询上报Ip3

    public static final String WriteSetReportTimeOneFlag = "A871";  //远程置上报同步时间1

    public static final String WriteSetReportIPOneFlag = "A872";  //远程置上报Ip1

    public static final String WriteSetReportTimeTwoFlag = "A873";  //远程置上报同步时间2

    public static final String WriteSetReportIPTwoFlag = "A874";  //远程置上报Ip2

    public static final String WriteSetReportTimeThreeFlag = "A875";  //远程置上报同步时间3

    public static final String WriteSetReportIPThreeFlag = "A876";  //远程置上报Ip3

    /**
     * It has the same value as WriteSetResetMeterFlag, so both names match the same code.
     */
    public static final String WriteCSetClearMeterFlag = "AA01";     //远程清零表示数

    public static final String DisConnectFlag = "AAAA";     //远程断开连接


    public static final String WriteSetPriceFlag = "A801";     //设置阶梯气价

    public static final String WriteSetParamFlag = "A802";     //远程设置表参数

    public static final String WriteChargeMoneyFlag = "A013";     //远程充值

    public static final String WriteTimeFlag = "A015";     //远程广播校时

    public static final String WriteValveControlFlag = "A017";     //远程开关阀

    public static final String WriteAccumulatedGasFlag = "A016";     //清零累计用气量

    // 数据返回值：
    public static final String WriteErrFlag = "A999";     //数据校验出错

    //SE密钥加解密
    public static final String WriteRequestMCUUpdateFlag = "E000";     //模块升级请求
    public static final String WriteResponseMCUUpdateFlag = "E001";     //模块升级响应
    public static final String WriteReportEndMCUUpdateFlag = "E002";     //模块升级结束上报
    /**
     * D000 and D001 are the two codes getCommonData checks after the 89 marker, returning type "1"
     * and type "2".
     */
    public static final String WriteRequestSessionKeyFlag = "D000";     //SM2会话密钥协商指令
    public static final String WriteSetSessionKeyFlag = "D001";     //SE密钥信息的写入指令
    public static final String WriteGetRandStrFlag = "DD00";     //获取临时密钥的随机数指令
    public static final String WriteChargeApduFlag = "D010";     //写充值apdu密钥
    public static final String WriteRequestExAuth = "D021";     //获取外部认证数据指令
    public static final String WriteSetUpdateCardKey = "D020";     //远程写卡采集模块新密钥指令
    public static final String WriteGetMeterPulseInfoFlag = "8850";     //远程查询表脉冲信息

    /**
     * It is 32 characters, which is 16 bytes if read as hex.
     */
    public static final String Keys = "11111111111111111111111111111111";  //初始认证密钥
}
