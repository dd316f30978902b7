/*
 * Computes the CRC-16/MODBUS checksum of a byte array, using initial value 0xFFFF and reflected
 * polynomial 0xA001. The result is four lowercase hex digits with the two bytes swapped, so the
 * low byte comes first. getCRC and getCRC2 give the same result and differ only in how they pad
 * the string. bytesToHexString renders bytes as uppercase hex, and main prints a sample checksum.
 */
package com.telvalia.webmeter.tools;

import cn.hutool.core.util.HexUtil;

import java.util.Arrays;

public class CRCUtils {
    public static final String bytesToHexString(byte[] bArray) {
        StringBuilder sb = new StringBuilder(bArray.length);
        String sTemp;
        for (byte b : bArray) {
            // Each byte is masked to 0..255 and a single digit gets a leading 0, so 0x0A gives
            // "0A".
            sTemp = Integer.toHexString(0xFF & b);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * CRC16/MODBUS
     *
     * @param bytes
     * @return
     */
    public static String getCRC(byte[] bytes) {
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;
        int i, j;
        for (i = 0; i < bytes.length; i++) {
            // Each byte is XORed into the low 8 bits and then shifted out one bit at a time. CRC
            // stays within 16 bits, so the signed shift never brings in sign bits.
            CRC ^= (bytes[i] & 0x000000ff);
            for (j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) != 0) {
                    CRC >>= 1;
                    CRC ^= POLYNOMIAL;
                } else {
                    CRC >>= 1;
                }
            }
        }
        // CRC的高低位置互换
        CRC = (CRC & 0xff00) >> 8 | (CRC & 0x00ff) << 8;
        // toHexString drops leading zeros, so the loop pads to 4 characters. Empty input leaves
        // 0xFFFF and returns "ffff".
        String result = Integer.toHexString(CRC);
        if (result.length() < 4) {
            int padCount = 4 - result.length();
            for (int k = 0; k < padCount; k++) {
                result = "0" + result;
            }
        }
        return result;
    }


    public static String getCRC2(byte[] bytes) {
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;
        int i, j;
        for (i = 0; i < bytes.length; i++) {
            CRC ^= (bytes[i] & 0x000000ff);
            for (j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) == 1) {
                    CRC >>= 1;
                    CRC ^= POLYNOMIAL;
                } else {
                    CRC >>= 1;
                }
            }
        }
        CRC = (CRC & 0xFF00) >> 8 | (CRC & 0x00FF) << 8;
        // %04x does the same zero padding as getCRC in a single step.
        return String.format("%04x", CRC);
    }

    public static void main(String[] args) {
        byte[] data2 = {0x17, 0x66, 0x00, (byte) 0xA0, 0x29, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x34, 0x11, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x01,
                (byte) 0x86, (byte) 0xA0, (byte) 0x83, 0x51, (byte) 0x87, 0x55, 0x64, 0x54, (byte) 0x81, 0x36, 0x3B,
                (byte) 0xAB, (byte) 0xFE, 0x60};
        byte[] data3 = {23, 83, 25, 3, 50, 48, 49, 53, 48, 55, 50, 51, 51, 48, 51, 0, 0, 0,
                0, 0, (byte) 23, (byte) 9, 0, 0, 0, 0, 0, 0};
        byte[] data4 = {0x17, 0x66, 0x00, (byte) 0xA0, 0x29, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x34, 0x11, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x01,
                (byte) 0x86, (byte) 0xA0, (byte) 0x83, 0x51, (byte) 0x87, 0x55, 0x64, 0x54, (byte) 0x81, 0x36, 0x3B,
                (byte) 0xAB, (byte) 0xFE, 0x60};
        System.out.println(data4.length);
        System.out.println(CRCUtils.getCRC(data4));
        // HexUtil decodes the 4-character result back into its two bytes, low byte first.
        System.out.println(Arrays.toString(HexUtil.decodeHex(CRCUtils.getCRC(data4))));
    }


}
