/*
 * Decodes hex strings reported by a meter into JSONObject fields: six gas values, a status byte
 * split into alarm flags and an upload type, reading timestamps, a state code and two parameter
 * bytes, plus a compact timestamp form. Byte values come from hexStringToBytes and single bits
 * from hexString2binaryString, and both rely on charToByte. Reported timestamps carry no year, so
 * the current year is used, or the previous year when the reported month is later than the current
 * month. Each public method works only on its own argument, and only getAlarmInfo uses the
 * dateFormat field.
 */
package com.telvalia.webmeter.module.weisidamoney;

import com.af.plugins.DateTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class WeiSiDaMoneyTools {

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public JSONObject getUsedGasByDate(String hex) {
        byte[] nums = hexStringToBytes(hex);
        JSONObject result = new JSONObject();
        // Each value joins two consecutive bytes as first*16+second, scales it by 0.01 and formats
        // it with two decimals in the default locale. For example, bytes 0x01 and 0x02 give
        // 18*0.01, which is "0.18". Fewer than 24 hex characters throw
        // ArrayIndexOutOfBoundsException.
        result.put("f_naturalgas1", String.format("%.2f", (nums[0] * 16 + nums[1]) * 0.01));
        result.put("f_naturalgas2", String.format("%.2f", (nums[2] * 16 + nums[3]) * 0.01));
        result.put("f_naturalgas3", String.format("%.2f", (nums[4] * 16 + nums[5]) * 0.01));
        result.put("f_naturalgas4", String.format("%.2f", (nums[6] * 16 + nums[7]) * 0.01));
        result.put("f_naturalgas5", String.format("%.2f", (nums[8] * 16 + nums[9]) * 0.01));
        result.put("f_naturalgas6", String.format("%.2f", (nums[10] * 16 + nums[11]) * 0.01));
        return result;
    }

    public static void main(String[] args) {
        System.out.println(Arrays.toString(WeiSiDaMoneyTools.string2binaryString("4")));
        System.out.println(Arrays.toString(WeiSiDaMoneyTools.toBinary(36, 8)));
    }

    /**
     * 获取表状态
     *
     * @param hex 16进制字符串
     */
    public JSONObject getAlarmInfo(String hex) {
        // Only the first byte is split into bits, least significant first, so index 0 is bit 0 and
        // index 7 is bit 7.
        byte[] binaryCharArray = hexString2binaryString(hex.substring(0, 2));
        //上报类型
        JSONObject result = new JSONObject();
        result.put("f_SplitAlarm", binaryCharArray[0]);
        result.put("f_LowLithiumBattery", binaryCharArray[7]);
        StringBuilder uploadTypeStr = new StringBuilder();
        // Bits 1 to 6 are appended as digits and then reversed into most-significant-first order.
        // getUploadType pads a 0 on each end. For example, status 0x0A gives "000101", which is
        // padded to "00001010".
        for (int i = 1; i <= 6; i++) {
            uploadTypeStr.append(binaryCharArray[i]);
        }
        JSONObject uploadData = getUploadType(uploadTypeStr.reverse().toString());
        result.put("uploadExceptionMode", uploadData.getBoolean("uploadExceptionMode"));
        result.put("f_upload_type", uploadData.getString("uploadType"));
        result.put("exceptionLevel", uploadData.getString("exceptionLevel"));
        //1拆表告警
        if (result.getInt("f_SplitAlarm") == 1) {
            //读取拆表告警时间
            String dateStr = hex.substring(4);
            // The date starts after the first two bytes. Each byte's decimal value becomes a
            // two-digit field in the order month, day, hour, minute, so 0x0C is read as month
            // "12".
            byte[] nums = hexStringToBytes(dateStr);
            String[] numsStr = new String[nums.length];
            for (int i = 0; i < nums.length; i++) {
                numsStr[i] = String.valueOf(nums[i]);
                if (numsStr[i].length() == 1) {
                    numsStr[i] = "0" + numsStr[i];
                }
            }
            // The year is not sent: the current year is assumed, or last year when the month is
            // still to come.
            Calendar now = Calendar.getInstance();
            // Calendar months start at zero, hence the +1. For example, month 11 reported in March
            // gives last year.
            int year = now.get(Calendar.YEAR) - (Integer.parseInt(numsStr[0]) > now.get(Calendar.MONTH) + 1 ? 1 : 0);
            result.put("f_SplitAlarmDate", year + "-" + String.format("%s-%s %s:%s:00", numsStr[0], numsStr[1], numsStr[2], numsStr[3]));
            try {
                // SimpleDateFormat is lenient by default, so this parse and reformat rolls over
                // fields that are too large; for example, day 32 of January becomes the first of
                // February. Text that cannot be parsed at all gets the fixed fallback value.
                result.put("f_SplitAlarmDate", dateFormat.format(dateFormat.parse(result.getString("f_SplitAlarmDate"))));
            } catch (ParseException e) {
                result.put("f_SplitAlarmDate", "2005-01-01 00:00:00");
            }
        }
        return result;
    }

    /**
     * 获取其他信息
     */
    public JSONObject getUploadDateInfo(String hex) {
        JSONObject result = new JSONObject();
        // Needs at least 11 bytes. Bytes 0 to 3 are the month, day, hour and minute of this
        // reading, and bytes 4 to 7 give the same for the last reading. Byte 8 is the state code,
        // and bytes 9 and 10 are P1 and P2.
        byte[] nums = hexStringToBytes(hex);
        //格式化byte数组内容为两位字符
        String[] numsStr = new String[nums.length];
        for (int i = 0; i < nums.length; i++) {
            numsStr[i] = String.valueOf(nums[i]);
            if (numsStr[i].length() == 1) {
                numsStr[i] = "0" + numsStr[i];
            }
        }
        System.out.println(Arrays.toString(numsStr));
        //读取第一组抄表日期时间
        //当前月
        int nowMonth = Integer.parseInt(DateTools.getNowMonth());
        int handMonth = Integer.parseInt(numsStr[0]);
        int handDay = Integer.parseInt(numsStr[1]);
        //进行比较，三种情况
        if ((handMonth == 6 && handDay == 1) && nowMonth != 6) {
            //第一种情况：上报的日期月是6，日期日是1，但是现在月不是6月就使用当前时间
            result.put("f_hand_date", DateTools.getNow2());
        } else {
            //其他情况使用y年|m-d h:i:s格式
            //第二种情况：当前月小于上报的月，当前时间年份-1|上报月-日 时:分:00
            //第三种情况：当前月不小于上报的月，当前时间年份|上报月-日 时:分:00
            int year;
            // This uses the same year rule as getAlarmInfo, but the string is stored without
            // parsing, so fields out of range are kept unchanged.
            year = (handMonth > nowMonth) ? Calendar.getInstance().get(Calendar.YEAR) - 1 : Calendar.getInstance().get(Calendar.YEAR);
            String hand_date = String.format("%s-%s %s:%s:00", numsStr[0], numsStr[1], numsStr[2], numsStr[3]);
            result.put("f_hand_date", year + "-" + hand_date);
        }
        // 上次抄表
        int lastHandMonth = Integer.parseInt(numsStr[4]);
        int lastHandDay = Integer.parseInt(numsStr[5]);
        // In these cases the f_last_hand_date key is simply absent from the result.
        if (lastHandMonth == 0 || (lastHandMonth == 6 && lastHandDay == 1 && nowMonth != 6)) {
            // 上次抄表月为零，或为6月1日且当前不是6月，不传回上次抄表时间
        } else {
            int year;
            year = (lastHandMonth > nowMonth) ? Calendar.getInstance().get(Calendar.YEAR) - 1 : Calendar.getInstance().get(Calendar.YEAR);
            String last_date = String.format("%s-%s %s:%s:00", numsStr[4], numsStr[5], numsStr[6], numsStr[7]);
            result.put("f_last_hand_date", year + "-" + last_date);
        }
        //读取表当前状态
        result.put("f_last_meter_state_msg", getLastState(Integer.parseInt(numsStr[8])));
        // P1：表锂电相关状态参数
        result.put("f_XTIpllStopFlag", String.valueOf(Integer.parseInt(numsStr[9])));
        // P2：软件版本
        result.put("f_software_version", String.valueOf(Integer.parseInt(numsStr[10])));
        // P1 and P2 are parsed and printed again, which drops the zero padding; for example, "07"
        // becomes "7".
        return result;
    }

    public JSONObject getOldUploadDateInfo(String eventTime) throws ParseException {
        // The trailing Z is matched as literal text, so the time is read and printed again in the
        // JVM default time zone without any conversion.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = sdf.parse(eventTime);
        JSONObject result = new JSONObject();
        result.put("f_hand_date", sdf2.format(date));
        return result;
    }

    private static byte[] hexStringToBytes(String hexString) {
        // Upper-casing lets lowercase hex through charToByte. Each pair of characters becomes one
        // byte, high nibble first, so "1a" gives 0x1A. A trailing odd character is dropped.
        hexString = hexString.toUpperCase();

        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    public static byte[] hexString2binaryString(String hexString) {
        StringBuilder bString = new StringBuilder();
        String tmp;
        for (int i = 0; i < hexString.length(); i++) {
            // Each hex digit becomes exactly four bits by prefixing 0000 and keeping the last
            // four, so "5" gives "0101".
            tmp = "0000" + Integer.toBinaryString(Integer.parseInt(hexString.substring(i, i + 1), 16));
            bString.append(tmp.substring(tmp.length() - 4));
        }
        // A single digit is widened to a full byte with four leading zeros. After the reversal the
        // least significant bit comes first.
        if (bString.length() == 4) {
            bString = new StringBuilder("0000").append(bString);
        }
        bString.reverse();
        byte[] result = new byte[bString.length()];
        for (int i = 0; i < bString.length(); i++) {
            result[i] = charToByte(bString.charAt(i));
        }
        return result;
    }

    /**
     * 把输入的整数转成二进制位且不足的高位补0
     *
     * @param num        输入一个整数
     * @param digits     用来控制生成的二进制位要补到多少位
     * @return 返回按低位在前排列的二进制位数组，如果输入值位数不小于补位值，将原值正常输出
     */
    public static byte[] toBinary(int num, int digits) {
        // 第一句是数字1加上digits个0, 实际起作用的是后面的digits个零也就是要控制转换后字符的位数, 第二句转换为二进制, 截取掉多余的起控制作用的1
        String cover = Integer.toBinaryString(1 << digits).substring(1);
        String s = Integer.toBinaryString(num);
        // 二进制字符不足digits位时用cover补高位, 否则直接输出原值
        String resultStr = s;
        if (s.length() < digits) {
            // Only the missing leading zeros are taken from cover. A value that is already long
            // enough is used as is, and that includes the 32 bits of any negative number.
            resultStr = cover.substring(s.length()) + s;
        }
        byte[] result = new byte[resultStr.length()];
        // Filling the array from the end reverses the bits, so index 0 is least significant. For
        // example, toBinary(36, 8) pads "100100" to "00100100" and gives [0,0,1,0,0,1,0,0].
        int index = resultStr.length() - 1;
        for (int i = 0; i < resultStr.length(); i++) {
            result[index] = charToByte(resultStr.charAt(i));
            index--;
        }
        return result;
    }

    /**
     * 将十进制字符串转换为8位二进制位数组
     */
    public static byte[] string2binaryString(String str) {
        // For example, "4" gives [0,0,1,0,0,0,0,0]. A string that is not a number throws
        // NumberFormatException.
        return toBinary(Integer.parseInt(str), 8);
    }

    private static byte charToByte(char c) {
        // Returns the character's position among the upper-case hex digits, or -1 for any other
        // character, lowercase letters included.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 获取上报类型
     *
     * @param uploadTypeStr 上报类型二进制字符串
     */
    private static JSONObject getUploadType(String uploadTypeStr) {
        String uploadType = "";
        boolean uploadExceptionMode = false;
        String exceptionLevel = "";
        // The padding fills the positions of bits 7 and 0, which getAlarmInfo reports as separate
        // flags.
        uploadTypeStr = "0" + uploadTypeStr + "0";
        switch (uploadTypeStr) {
            case "00000000":
                uploadType = "手动上报";
                break;
            case "00000010":
                uploadType = "自动上报";
                break;
            case "00000100":
                uploadType = "锂电低电上报";
                break;
            case "00001000":
                uploadType = "拆表上报";
                break;
            case "00010000":
                uploadType = "插卡上报";
                break;
            case "00100000":
                uploadType = "上电校时上报";
                break;
            case "01000000":
                uploadType = "重发上报";
                break;
            case "00000110":
                // Only the E-coded cases set uploadExceptionMode and a level. Every other case
                // returns false with an empty level.
                uploadType = "E-7单干簧管故障";
                uploadExceptionMode = true;
                exceptionLevel = "故障型";
                break;
            case "00001010":
                uploadType = "E-8双干簧管故障";
                uploadExceptionMode = true;
                exceptionLevel = "故障型";
                break;
            case "00010010":
                uploadType = "E-23透支过气";
                uploadExceptionMode = true;
                exceptionLevel = "故障型";
                break;
            case "00100010":
                uploadType = "E-21透支关阀";
                uploadExceptionMode = true;
                exceptionLevel = "警示型";
                break;
            case "01000010":
                uploadType = "E-16周期关阀";
                uploadExceptionMode = true;
                exceptionLevel = "警示型";
                break;
            case "00001110":
                uploadType = "E-17过流报警";
                uploadExceptionMode = true;
                exceptionLevel = "故障型";
                break;
            case "00110000":
                uploadType = "E-29微流量泄露";
                uploadExceptionMode = true;
                exceptionLevel = "故障型";
                break;
            case "00010110":
                uploadType = "电池低电上报";
                break;
            case "00100110":
                uploadType = "补抄上报";
                break;
            case "01000110":
                uploadType = "查询ICCID上报";
                break;
            case "00011110":
                uploadType = "断外电上报";
                break;
            case "00101110":
                uploadType = "补抄1个月上报";
                break;
            case "01001110":
                uploadType = "上电立即上报";
                break;
            default:
                // Patterns with no match keep the padded bit string in the text, so the raw value
                // stays visible.
                uploadType = "其他上报(" + uploadTypeStr + ")";
                break;
        }
        return new JSONObject()
                .put("uploadType", uploadType)
                .put("uploadExceptionMode", uploadExceptionMode)
                .put("exceptionLevel", exceptionLevel);
    }

    /**
     * 获取最后状态
     *
     * @param typeValue 最后状态值
     * @return 最后状态描述
     */
    private static String getLastState(int typeValue) {
        // Codes 0 to 13 have descriptions. Any other value returns 未知, including the negative
        // values that come from bytes above 0x7F.
        switch (typeValue) {
            case 0:
                return "L-6 正常";
            case 1:
                return "L-10 表内部通讯错误";
            case 2:
                return "L-18 表和平台已通讯成功但平台未准备到位";
            case 3:
                return "L-12 读版本号、信号强度错误";
            case 4:
                return "L-15 上报数据后，一直未收到平台正确命令";
            case 5:
                return "L\u20130 上报数据失败，收到OK";
            case 6:
                return "L-14 上报数据失败，收到ERROR";
            case 7:
                return "L-4 命令区域码错误";
            case 8:
                return "L-4-1 命令校验错误";
            case 9:
                return "L-16 已处理完平台命令，给平台发送回应数据时失败";
            case 10:
                return "L-19 上报补抄数据收到平台回应AAFC后，一直未收到正确命令";
            case 11:
                return "L-9 上报补抄数据回复OK后，约60s内没收到平台回应AAFC";
            case 12:
                return "L-20 第3次发送补抄数据收到ERROR";
            case 13:
                return "L-17 平台命令未收完全";
            default:
                return "未知";
        }
    }

}
