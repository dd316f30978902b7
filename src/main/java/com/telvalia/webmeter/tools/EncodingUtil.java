/*
 * Converts between hex strings, binary strings and byte arrays, pads strings, computes
 * CRC-16/MODBUS as two bytes and merges JSON objects; every method is static and none keeps state.
 * Several methods build on others: calculateCRC16 goes from hex to bytes and back, and the
 * bit-reversing converters go through hexStringToByteArray, padLeft, padToMultipleWithDirection
 * and reverseBinaryString. ByteDataBuffer uses hexStringToByteArray and byteArrayToHexString to
 * turn String fields back into bytes.
 */
package com.telvalia.webmeter.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class EncodingUtil {
    // 定义枚举表示大端模式和小端模式
    public enum Endian {
        BIG_ENDIAN, LITTLE_ENDIAN
    }

    public static String reverseHexStringByEndian(String hexString, Endian endian) {
        // The string is handled as two-character bytes, so the length must be even; the characters
        // themselves are not checked for being hex.
        if (hexString == null || hexString.length() % 2 != 0) {
            throw new IllegalArgumentException("输入的字符串必须是有效的十六进制字符串");
        }

        int length = hexString.length();
        char[] chars = hexString.toCharArray();
        char[] reversedChars = new char[length];

        if (endian == Endian.BIG_ENDIAN) {
            // 大端模式：保持原有字节顺序
            for (int i = 0; i < length; i += 2) {
                reversedChars[i] = chars[i];
                reversedChars[i + 1] = chars[i + 1];
            }
        } else if (endian == Endian.LITTLE_ENDIAN) {
            // 小端模式：每两个字符一组，按字节反转顺序
            for (int i = 0; i < length; i += 2) {
                // Copies byte pairs from the end, so "1234AB" becomes "AB3412"; the two characters
                // inside a pair keep their order.
                reversedChars[i] = chars[length - i - 2];
                reversedChars[i + 1] = chars[length - i - 1];
            }
        }

        return new String(reversedChars);
    }

    // 16进制字符串计算CRC16
    public static String calculateCRC16(String hexInput, Boolean isLE) {
        // Hex input passes through hexStringToByteArray, so separators are dropped. The two CRC
        // bytes come back as four uppercase hex digits.
        return byteArrayToHexString(calculateCRC16Modbus(hexStringToByteArray(hexInput), isLE));
    }

    public static byte[] calculateCRC16Modbus(byte[] inputBytes, Boolean isLE) {
        int crc = 0xFFFF;
        int polynomial = 0xA001;

        for (byte b : inputBytes) {
            crc ^= (b & 0xFF);
            for (int i = 0; i < 8; i++) {
                boolean bit = (crc & 0x0001) == 1;
                // Each bit step shifts right and then XORs the reflected polynomial if the bit
                // shifted out was 1.
                crc >>= 1;
                if (bit) {
                    crc ^= polynomial;
                }
            }
        }

        byte[] crcBytes = new byte[2];
        // isLE true puts the low byte first, the same order CRCUtils.getCRC uses. Empty input
        // gives 0xFF 0xFF in either order. A null isLE throws NullPointerException on unboxing.
        if (isLE) {
            crcBytes[0] = (byte) (crc & 0xFF);
            crcBytes[1] = (byte) ((crc >> 8) & 0xFF);
        } else {
            crcBytes[1] = (byte) (crc & 0xFF);
            crcBytes[0] = (byte) ((crc >> 8) & 0xFF);
        }
        return crcBytes;
    }

    // 获取特定字符在字符串中的下标
    public static List<Integer> findCharPositions(String str, char ch) {
        List<Integer> positions = new ArrayList<>();

        // 遍历字符串，查找指定字符的位置
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ch) {
                positions.add(i);
            }
        }

        return positions;
    }

    // 字符串左边补齐
    public static String padLeft(String input, int length, char paddingChar, boolean checkLength) throws Exception {
        // With checkLength false, a longer input comes back unchanged, because StringUtils.repeat
        // returns an empty string for a negative count.
        if (input.length() > length && checkLength) {
            throw new Exception("参数长度超长:" + input);
        }
        return StringUtils.repeat(paddingChar, length - input.length()) + input;
    }

    // 字符串右边补齐
    public static String padRight(String input, int length, char paddingChar, boolean checkLength) throws Exception {
        if (input.length() > length && checkLength) {
            throw new Exception("参数长度超长:" + input);
        }
        return input + StringUtils.repeat(paddingChar, length - input.length());
    }

    // 将字符串补齐为step的整数倍
    public static String padToMultipleWithDirection(String input, int step, char paddingChar, boolean padLeft) {
        int length = input.length();
        // "10110" with step 8 has remainder 5, so 3 pad characters are added. A step of 0 throws
        // ArithmeticException.
        int remainder = length % step;
        if (remainder == 0) {
            return input;
        }

        int paddingLength = step - remainder;
        StringBuilder paddedString = new StringBuilder(input);
        for (int i = 0; i < paddingLength; i++) {
            if (padLeft) {
                paddedString.insert(0, paddingChar);
            } else {
                paddedString.append(paddingChar);
            }
        }

        return paddedString.toString();
    }

    // 将十六进制字符串转换为字节数组
    public static byte[] hexStringToByteArray(String hexString) {
        // Non-hex characters such as spaces or colons are removed first, and an odd count gets a
        // leading 0: "ABC" becomes bytes 0x0A 0xBC.
        hexString = hexString.replaceAll("[^0-9A-Fa-f]", "");

        if (hexString.length() % 2 != 0) {
            hexString = "0" + hexString;
        }

        int len = hexString.length() / 2;
        byte[] byteArray = new byte[len];
        for (int i = 0; i < len; i++) {
            int startIndex = i * 2;
            int endIndex = startIndex + 2;
            String hex = hexString.substring(startIndex, endIndex);
            byteArray[i] = (byte) Integer.parseInt(hex, 16);
        }
        return byteArray;
    }

    // 将字节数组转换为十六进制字符串
    public static String byteArrayToHexString(byte[] byteArray) {
        StringBuilder hexString = new StringBuilder(2 * byteArray.length);
        for (byte b : byteArray) {
            // %02X prints a byte as its unsigned value, so -1 becomes "FF".
            hexString.append(String.format("%02X", b));
        }
        return hexString.toString();
    }

    // 将二进制字符串转换为十六进制字符串（考虑字节顺序）
    public static String binaryToHexWithCorrectByteOrder(String binaryString) {
        binaryString = binaryString.replaceAll("[^01]", "");
        // Zeros are added on the right to fill the last byte. Each 8-bit group is then reversed
        // before conversion, so "10000000" becomes "01".
        binaryString = padToMultipleWithDirection(binaryString, 8, '0', false);
        StringBuilder hexString = new StringBuilder(binaryString.length() / 8);
        for (int i = 0; i < binaryString.length(); i += 8) {
            String binaryByte = binaryString.substring(i, i + 8);
            String reversedBinaryByte = reverseBinaryString(binaryByte);
            int decimalValue = Integer.parseInt(reversedBinaryByte, 2);
            String hexByte = String.format("%02X", decimalValue);
            hexString.append(hexByte);
        }

        return hexString.toString();
    }

    // 反转二进制字符串
    public static String reverseBinaryString(String binaryString) {
        StringBuilder reversedString = new StringBuilder(binaryString.length());
        for (int i = binaryString.length() - 1; i >= 0; i--) {
            reversedString.append(binaryString.charAt(i));
        }
        return reversedString.toString();
    }

    // 将十六进制字符串转换为二进制字符串（反向输出二进制字符串）
    public static String hexToBinaryWithReversedBits(String hexString) throws Exception {
        byte[] byteArray = hexStringToByteArray(hexString);
        StringBuilder binaryString = new StringBuilder(byteArray.length * 8);
        for (byte b : byteArray) {
            // Inverse of binaryToHexWithCorrectByteOrder: each byte is padded to 8 bits and
            // reversed, so "01" gives "10000000".
            String binaryByte = Integer.toBinaryString(b & 0xFF);
            binaryByte = padLeft(binaryByte, 8, '0', false); // Ensure 8 bits
            String reversedBinaryByte = reverseBinaryString(binaryByte);
            binaryString.append(reversedBinaryByte);
        }
        return binaryString.toString();
    }

    // 十六进制字符串转化为二进制字符串
    public static String hexToBinary(String hexString) {
        StringBuilder binaryStringBuilder = new StringBuilder();
        for (int i = 0; i < hexString.length(); i++) {
            char hexChar = hexString.charAt(i);
            // Each hex character maps to exactly 4 bits, so "A3" gives "10100011". A non-hex
            // character throws NumberFormatException.
            StringBuilder binary = new StringBuilder(Integer.toBinaryString(Integer.parseInt(String.valueOf(hexChar), 16)));

            while (binary.length() < 4) {
                binary.insert(0, "0");
            }

            binaryStringBuilder.append(binary);
        }

        return binaryStringBuilder.toString();
    }

    // 二进制字符串转化为十六进制字符串
    public static String binaryToHex(String binaryString) {
        int remainder = binaryString.length() % 8;
        // Zeros are added on the left up to a multiple of 8, then every 4 bits become one
        // lowercase hex digit: "101" becomes "05".
        int padding = 8 - (remainder == 0 ? 8 : remainder);

        StringBuilder paddedBinary = new StringBuilder();
        for (int i = 0; i < padding; i++) {
            paddedBinary.append('0');
        }
        paddedBinary.append(binaryString);

        StringBuilder hexString = new StringBuilder();

        for (int i = 0; i < paddedBinary.length(); i += 4) {
            String binaryChunk = paddedBinary.substring(i, i + 4);
            int decimal = Integer.parseInt(binaryChunk, 2);
            hexString.append(Integer.toHexString(decimal));
        }

        return hexString.toString();
    }

    // 两个json对象合并
    public static void mergeJSONObjects(JSONObject json1, JSONObject json2) {
        Iterator<String> keys = json2.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            // json1 is changed in place and takes json2's value when a key is in both.
            json1.put(key, json2.get(key));
        }
    }
}
