/*
 * Wraps ProtocolUtil calls that build TianXin meter command frames: open account, operator switch,
 * recharge, price change, GPRS update and communication end. It also builds reply frames locally.
 * Only openAccount changes its input first, normalising the card number to ten chars; the other
 * builders pass their arguments straight through. resultData uses no ProtocolUtil call and
 * computes its own checksum.
 */
package com.telvalia.webmeter.module.TianXin;

import com.goldcard.ProtocolUtil;

public class TianXinTools {

    /*
        透传指令规约\通讯协议
     */
    public static String encodeData(String data) {
        return ProtocolUtil.analysisCommand(data);
    }

    /**
     * 开户指令
     */
    public static String openAccount(String meterno, String cardno, String isPacker) {
        // The card number is forced to exactly ten chars before the frame is built.
        cardno = padCardNo(cardno);
        return ProtocolUtil.openAccountTo40(meterno, cardno, isPacker);
    }


    /**
     * 切换操作指令
     */
    public static String switchOperator(String meterno, Integer type, String isPacker) {
        return ProtocolUtil.switchOperatorTo40(meterno, type, isPacker);
    }


    /**
     * 充值指令
     */
    public static String recharge(String meterno, Integer money, Integer buyNum, String date, String isPacker) {
        return ProtocolUtil.rechargeTo40(meterno, money, buyNum, date, isPacker);
    }

    /**
     * 修改气价指令
     */
    public static String adjustPrice(String meterno, Integer priceVersion, Integer period, String effectiveDate,
                                     String startDate, Integer price1, Integer price2, Integer price3, Integer price4,
                                     Integer price5, Integer gasLadder1, Integer gasLadder2, Integer gasLadder3,
                                     Integer gasLadder4, String isPacker) {
        return ProtocolUtil.adjustPriceTo40(meterno, priceVersion, period, effectiveDate,
                startDate, price1, price2, price3, price4, price5, gasLadder1,
                gasLadder2, gasLadder3, gasLadder4, isPacker);
    }

    /**
     * 修改GPRS指令
     */
    public static String updateGprs(String meterno, String ip, Integer port, String isPacker) {
        return ProtocolUtil.updateGprsTo40(meterno, ip, port, isPacker);
    }

    /**
     * 通信结束帧
     */
    public static String commEndFrame(String meterno, String date, String isPacker) {
        return ProtocolUtil.commEndFrameTo40(meterno, date, isPacker);
    }


    /**
     * 补齐气表卡号为10位：过长取后10位，不足左侧补0
     */
    private static String padCardNo(String cardno) {
        // Examples: "12345" runs the loop five times and gives "0000012345"; a 12-char number
        // keeps only its last ten chars; exactly ten chars are returned unchanged.
        String cardid = cardno;
        if (cardno.length() > 10) {
            cardid = cardno.substring(cardno.length() - 10);
        } else {
            for (int i = 0; i < 10 - cardno.length(); i++) {
                cardid = "0" + cardid;
            }
        }
        return cardid;
    }

    /**
     * 生成应答帧：type+frameLength+part+数据长度+31 求和，取低两位十六进制作为校验和
     */
    public static String resultData(String type, String frameLength, String part, Integer dataLength) {

        // 十六进制字符串转 十进制int求和
        int hexInt = Integer.parseInt(type, 16) + Integer.parseInt(frameLength, 16) + Integer.parseInt(part, 16) + dataLength + Integer.parseInt("31", 16);
        // 十进制转十六进制
        String hex = Integer.toHexString(hexInt);

        String dataLengthValue = Integer.toHexString(dataLength);
        // Left-pads the length to four hex digits; a value that already needs four or more digits
        // is used as it is.
        if (dataLengthValue.length() == 3) {
            dataLengthValue = "0" + dataLengthValue;
        } else if (dataLengthValue.length() == 1) {
            dataLengthValue = "000" + dataLengthValue;
        } else if (dataLengthValue.length() == 2) {
            dataLengthValue = "00" + dataLengthValue;
        }

        // The checksum is the low byte of the sum. Because 0x31 is always added, a non-negative
        // sum has at least two hex digits. Example: type "A0", frameLength "00", part "01",
        // dataLength 16 gives 160+0+1+16+49=226, hex "e2", so the frame is 6B62001FA000010010 then
        // 31 then E2.
        String result = "6B62001F" + type + frameLength + part + dataLengthValue + "31" + hex.substring(hex.length() - 2);

        // toHexString gives lowercase digits, so uppercasing makes the checksum match the
        // uppercase prefix.
        return result.toUpperCase();
    }

}
