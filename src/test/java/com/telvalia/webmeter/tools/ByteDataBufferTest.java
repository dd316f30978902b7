/*
 * Checks two helper paths. A hex string becomes bytes through EncodingUtil, and ByteDataBuffer
 * turns those bytes into nested JSON using a layout file read from the classpath. The CRC helpers
 * in CRCUtils and EncodingUtil are pinned to fixed checksums for the same Modbus request.
 */
package com.telvalia.webmeter.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ByteDataBufferTest {

    @Test
    void parsesAFrameWithBitFieldsAndNestedConfigs() {
        byte[] frame = EncodingUtil.hexStringToByteArray("12345678" + "0F" + "6801" + "D20419" + "0A0014" + "140015");
        // dataTrans reads its field layout from the given classpath JSON file. The assertions
        // below show that it yields nested objects (status, lastRecord) and an array (records).
        JSONObject result = new ByteDataBuffer(frame).dataTrans("dataBuffer/QinChuanNB21/1003.json");

        assertEquals("12345678", result.getString("meterNumber"));
        JSONObject status = result.getJSONObject("status");
        assertEquals(1, status.getInt("valveClosed"));
        assertEquals(1, status.getInt("lowBattery"));
        assertEquals(12, status.getInt("alarm"));
        // 多位掩码右移到最低位
        assertEquals(3, ((JSONObject) new ByteDataBuffer(frame).commonReadBit(0b1100, new JSONArray()
                .put(new JSONObject().put("name", "level").put("value", "1100")))).getInt("level"));
        assertEquals(3.6, result.getDouble("voltage"));
        assertEquals(123.4, result.getJSONObject("lastRecord").getDouble("flow"));
        assertEquals(25, result.getJSONObject("lastRecord").getInt("temperature"));
        assertEquals(2.0, result.getJSONArray("records").getJSONObject(1).getDouble("flow"));
        assertEquals(21, result.getJSONArray("records").getJSONObject(1).getInt("temperature"));
    }

    @Test
    void crcOfAKnownModbusFrame() {
        byte[] frame = EncodingUtil.hexStringToByteArray("01030000000A");
        // getCRC gives lowercase hex, while calculateCRC16 gives uppercase. The flag of
        // calculateCRC16 only swaps the two checksum bytes, giving C5CD or CDC5.
        assertEquals("c5cd", CRCUtils.getCRC(frame));
        assertEquals("C5CD", EncodingUtil.calculateCRC16("01030000000A", true));
        assertEquals("CDC5", EncodingUtil.calculateCRC16("01030000000A", false));
        // Bytes from 0x80 up are negative as Java bytes, so this fixed value catches any change in
        // how getCRC2 treats them.
        byte[] highBytes = EncodingUtil.hexStringToByteArray("68A1B2C3D4E5F60781FF00FE16");
        assertEquals("7026", CRCUtils.getCRC2(highBytes));
        assertEquals("01b0", CRCUtils.getCRC2(EncodingUtil.hexStringToByteArray("0000")));
    }
}
