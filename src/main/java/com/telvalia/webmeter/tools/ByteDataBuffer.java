/*
 * Holds a growable byte array with a single cursor, pos, which both the read methods and the write
 * methods move. Integers of 1 to 4 bytes are decoded and encoded little-endian unless the
 * big-endian flag is set. Every write calls ensureCapacity first, which grows the array in
 * 256-byte steps, and getBytes returns the first getDataSize bytes. On top of the readers, parse
 * walks a JSON array of field configs (name, length, type) and builds a name-to-value JSONObject
 * by reading fields one after another from the cursor, so the config order must match the byte
 * layout. String fields can be re-parsed by a new buffer, and Array nodes by this one, each from a
 * nested config file.
 */
package com.telvalia.webmeter.tools;

import com.af.plugins.JsonTools;

import java.math.BigDecimal;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 字节数组数据操作类(字节操作、byte数组操作，获取byte数组数据)
 * Int8为1个字节byte，Int16为2个字节byte，Int24为3个字节byte, Int32为4个字节
 * 默认采用小端模式解析(低字节在前，高字节在后)
 */
@Slf4j
public class ByteDataBuffer {
    // 定义每次增大数组存储空间的大小
    private static int INCREASE_DATA_SIZE = 256;
    // 是否是大端模式,高字节在前，低字节在后
    private boolean inBigEndian;
    // 存储数据的数组
    private byte[] dataBuffer;
    // 当前读写的位置
    private int pos;
    /**
     * Count of valid bytes, kept as the highest position the cursor has reached.
     */
    private int dataSize;
    // 字符编码
    private String encoding;
    // 字节填充的默认字符
    private char defaultFillChar;

    public ByteDataBuffer() {
        this(INCREASE_DATA_SIZE);
    }

    /**
     * Starts empty with the given capacity; a capacity of 0 works because ensureCapacity grows the
     * array on the first write.
     */
    public ByteDataBuffer(int size) {
        this.inBigEndian = false;
        this.pos = 0;
        this.dataBuffer = new byte[size];
        this.dataSize = 0;
    }

    public ByteDataBuffer(byte[] data) {
        this(data, false);

    }

    /**
     * The given array becomes the backing store as is, without a copy, so writes land in the
     * caller's array until one of them forces growth; its whole length counts as data. A null
     * array gives an empty 256-byte buffer.
     */
    public ByteDataBuffer(byte[] data, boolean inBigEndian) {
        this.inBigEndian = inBigEndian;
        this.pos = 0;
        if (data != null) {
            this.dataBuffer = data;
            this.dataSize = data.length;
        } else {
            this.dataBuffer = new byte[INCREASE_DATA_SIZE];
            this.dataSize = 0;
        }
    }

    // 确保容量
    public void ensureCapacity(int minCapacity) {
        if (this.dataBuffer.length < minCapacity) {
            // Rounds up to the next multiple of 256 above minCapacity: 300 gives 256 * (1 + 1) =
            // 512, and 256 also gives 512. Old contents are copied and the new tail is zero.
            int nextBufSize = INCREASE_DATA_SIZE * ((minCapacity / INCREASE_DATA_SIZE) + 1);
            byte[] data = new byte[nextBufSize];
            System.arraycopy(this.dataBuffer, 0, data, 0, this.dataBuffer.length);
            this.dataBuffer = data;
        }
    }

    // 获得最终有效数据byte[]
    public byte[] getBytes() {
        // Copies into a fresh array, so later writes do not change the returned bytes.
        byte[] data = new byte[getDataSize()];
        System.arraycopy(this.dataBuffer, 0, data, 0, data.length);
        return data;
    }

    public int getDataSize() {
        // Writes move pos but never touch dataSize, so it is raised here; moving pos back never
        // lowers it.
        if (this.pos > this.dataSize) {
            this.dataSize = this.pos;
        }
        return this.dataSize;
    }

    /**
     * 读取8位的数据 1个字节
     *
     * @return byte
     */
    public byte readInt8() {
        // Returns the byte signed, so 0xFF reads as -1. Bounds come only from the array length:
        // reading past it throws ArrayIndexOutOfBoundsException.
        byte result = this.dataBuffer[pos];
        pos += 1;
        return result;
    }

    /**
     * 读取16位的的数据 2个字节
     *
     * @return short
     */
    public short readInt16() {
        short v;
        if (this.inBigEndian) {
            // Big-endian puts the first byte high: 0x12 0x34 gives 0x1234 = 4660, while the
            // little-endian branch gives 0x3412. The short cast makes results from 0x8000 up
            // negative.
            v = (short) (((this.dataBuffer[pos] & 0xFF) << 8) + (this.dataBuffer[pos + 1] & 0xFF));
        } else {
            v = (short) ((this.dataBuffer[pos] & 0xFF) + ((this.dataBuffer[pos + 1] & 0xFF) << 8));
        }
        pos += 2;
        return v;
    }

    /**
     * 读取24位的的数据为int, 3个字节
     *
     * @return int
     */
    public int readInt24() {
        int i;
        if (this.inBigEndian) {
            // The result is always 0 to 16777215, because 24 bits never reach the int sign bit.
            i = ((this.dataBuffer[pos] & 0xFF) << 16) + ((this.dataBuffer[pos + 1] & 0xFF) << 8) + (this.dataBuffer[pos + 2] & 0xFF);
        } else {
            i = (this.dataBuffer[pos] & 0xFF) + ((this.dataBuffer[pos + 1] & 0xFF) << 8) + ((this.dataBuffer[pos + 2] & 0xFF) << 16);
        }
        pos += 3;
        return i;
    }

    /**
     * 读取32位的的数据 4个字节
     *
     * @return int
     */
    public int readInt32() {
        int i;
        if (this.inBigEndian) {
            // A high byte of 0x80 or more gives a negative int.
            i = ((this.dataBuffer[pos] & 0xFF) << 24) + ((this.dataBuffer[pos + 1] & 0xFF) << 16) + ((this.dataBuffer[pos + 2] & 0xFF) << 8) + (this.dataBuffer[pos + 3] & 0xFF);
        } else {
            i = (this.dataBuffer[pos] & 0xFF) + ((this.dataBuffer[pos + 1] & 0xFF) << 8) + ((this.dataBuffer[pos + 2] & 0xFF) << 16) + ((this.dataBuffer[pos + 3] & 0xFF) << 24);
        }
        pos += 4;
        return i;
    }

    /**
     * 读数
     *
     * @param data
     * @return 返回读取读字节数
     */
    public int readBytes(byte[] data) {
        return readBytes(data, 0, data.length);
    }

    /**
     * 读数
     *
     * @param data    目标byte[]
     * @param destPos 目标byte[]开始位置
     * @param length
     * @return 返回读取读字节数
     */
    public int readBytes(byte[] data, int destPos, int length) {
        // Remaining space is measured against the backing array, not dataSize, so the zeroed
        // unused tail of a buffer built with a capacity can be read. A short read returns fewer
        // bytes than asked and leaves the rest of data untouched.
        int remainBytes = this.dataBuffer.length - pos;
        if (length > remainBytes) {
            length = remainBytes;
        }
        if (length > 0) {
            System.arraycopy(this.dataBuffer, pos, data, destPos, length);
        }
        pos += length;
        return length;
    }

    /**
     * Reads one field at the cursor and returns {key, value}; a config without name, length or
     * type throws, and parse catches that. An unknown type reads no bytes.
     */
    public JSONObject commonParse(JSONObject config) throws Exception {
        if (!config.has("name")) {
            throw new Exception("缺少字段名, 请检查配置");
        }
        if (!config.has("length")) {
            throw new Exception("缺少字段长度, 请检查配置");
        }
        if (!config.has("type")) {
            throw new Exception("缺少字段类型, 请检查配置");
        }
        JSONObject jsonObject = new JSONObject();
        String type = config.getString("type");
        // 读取的字节长度
        int length = config.getInt("length");
        Object value = null;
        if ("Number".equals(type)) {
            value = commonReadNumber(length);
        } else if ("String".equals(type)) {
            value = commonReadStr(length);
            // The hex string is turned back into bytes and decoded as a separate little-endian
            // buffer, so the nested fields start at offset 0. This buffer's cursor has already
            // moved past all length bytes.
            if (config.has("transConfigPath")) {
                ByteDataBuffer buffer = new ByteDataBuffer(EncodingUtil.hexStringToByteArray((String) value));
                value = buffer.parse(JsonTools.readJsonArrayFile(config.getString("transConfigPath")));
            }
        } else if ("Array".equals(type)) {
            value = commonReadArray(config);
        }
        // 子数据项解析
        if (config.has("children")) {
            // children need an Integer value, so only Number fields can carry them; the value
            // becomes a JSONObject of named bit fields.
            value = commonReadBit((Integer) value, config.getJSONArray("children"));
        }
        if (config.has("magnification")) {
            // For a value of 1234 and a magnification of 100 this gives 12.34. divide without a
            // scale throws ArithmeticException when the quotient does not terminate, as for 10 /
            // 3, and parse then drops this field.
            BigDecimal bigDecimal = new BigDecimal((Integer) value);
            value = bigDecimal.divide(new BigDecimal(config.getInt("magnification")));
        }
        jsonObject.put("key", config.getString("name"));
        jsonObject.put("value", value);
        return jsonObject;


    }


    /**
     * nodeTransConfigPath is only needed for Object nodes. The node count is length / nodeLength
     * with integer division, so a remainder is not read.
     */
    public JSONArray commonReadArray(JSONObject config) {

        int length = config.getInt("length");
        int nodeLength = config.getInt("nodeLength");
        String nodeType = config.getString("nodeType");
        String nodeTransConfigPath = config.optString("nodeTransConfigPath");
        // optInt gives 0 when nodeMagnification is absent, and 0 means no scaling.
        int nodeMagnification = config.optInt("nodeMagnification");
        JSONArray array = new JSONArray();
        if ("Number".equals(nodeType)) {
            // With length 6 and nodeLength 2, three 2-byte numbers are read. A nodeLength of 0
            // throws ArithmeticException at the division.
            for (int i = 0; i < length / nodeLength; i++) {
                int number = commonReadNumber(nodeLength);
                if (nodeMagnification != 0) {
                    array.put(new BigDecimal(number).divide(new BigDecimal(nodeMagnification)));
                } else {
                    array.put(number);
                }

            }
        } else {
            for (int i = 0; i < length/nodeLength; i++) {
                // Each node reads the config file again and parses it from this buffer's cursor.
                // The node's fields therefore have to add up to nodeLength bytes for the next node
                // to start in the right place.
                JSONObject jsonObject = this.parse(JsonTools.readJsonArrayFile(nodeTransConfigPath));
                array.put(jsonObject);
            }
        }
        return array;
    }

    public String commonReadStr(int length) {
        // Bytes that readBytes cannot fill stay 0 and come out as "00". The result has two
        // uppercase hex digits per byte.
        byte[] str = new byte[length];
        int i = this.readBytes(str);
        log.debug("读取{}字节数据", i);
        return EncodingUtil.byteArrayToHexString(str);
    }

    /**
     * Lengths 1 to 4 go to the fixed-width readers and advance the cursor by that many bytes. Any
     * other length returns Integer.MAX_VALUE without moving the cursor, so the next field is read
     * from the same place.
     */
    public int commonReadNumber(int length) {
        if (length == 1) {
            return readInt8();
        } else if (length == 2) {
            return readInt16();
        } else if (length == 3) {
            return readInt24();
        } else if (length == 4) {
            return readInt32();
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Each child's value is a binary mask string. Without shift set, the masked value is moved
     * right to the mask's lowest bit; for mask "1100" and data 0b1100 the result is 12 >>> 2 = 3.
     */
    public Object commonReadBit(int data, JSONArray children) {

        JSONObject childResult = new JSONObject();
        for (int i = 0; i < children.length(); i++) {
            // Masks are parsed in base 2, so a digit other than 0 or 1 throws
            // NumberFormatException. With shift true the masked bits stay in place: mask "1100"
            // over 12 gives 12.
            JSONObject childConfig = (JSONObject) children.get(i);
            // 按位与运算
            int bitData = (data) & Integer.parseInt(childConfig.getString("value"), 2);
            // 是否需要右移
            if (!childConfig.optBoolean("shift")) {
                // 右移
                bitData >>>= Integer.numberOfTrailingZeros(Integer.parseInt(childConfig.getString("value"), 2));
            }
            // A repeated child name keeps the last value.
            childResult.put(childConfig.getString("name"), bitData);
        }
        return childResult;
    }

    /**
     * 字段解析
     *
     * @param configs 解析配置
     * @return
     */
    public JSONObject parse(JSONArray configs) {
        // 解析结果
        JSONObject result = new JSONObject();
        // Fields are read in array order, each starting where the previous one left the cursor. A
        // field that throws is printed and skipped, but any bytes it had already read stay
        // consumed. A repeated name keeps the last value.
        for (int i = 0; i < configs.length(); i++) {
            JSONObject config = configs.getJSONObject(i);
            try {
                JSONObject jsonObject = this.commonParse(config);
                result.put(jsonObject.getString("key"), jsonObject.get("value"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 数据转换
     *
     * @param filePath 配置文件路径
     * @return
     */
    public JSONObject dataTrans(String filePath) {
        // Reads the field list through JsonTools and parses it from the current cursor, not from
        // offset 0.
        return parse(JsonTools.readJsonArrayFile(filePath));
    }

    /**
     * 写入 1字节
     *
     * @param data Int8
     */
    public void writeInt8(byte data) {
        // Capacity is ensured before each write, so writing at the array end grows the array
        // instead of throwing.
        this.ensureCapacity(this.pos + 1);
        this.dataBuffer[this.pos] = data;
        this.pos++;
    }

    /**
     * 写入 2字节
     *
     * @param i Int16(传入int，但会转化为Int16)
     */
    public void writeInt16(int i) {
        // Only the low 16 bits of i are stored: 0x12345 written little-endian gives 0x45 0x23.
        this.ensureCapacity(this.pos + 2);
        if (this.inBigEndian) {
            this.dataBuffer[this.pos] = (byte) ((i >>> 8) & 0xFF);
            this.dataBuffer[this.pos + 1] = (byte) (i & 0xFF);
        } else {
            this.dataBuffer[this.pos] = (byte) (i & 0xFF);
            this.dataBuffer[this.pos + 1] = (byte) ((i >>> 8) & 0xFF);
        }
        this.pos += 2;
    }

    /**
     * 写入 3字节
     *
     * @param i Int24(传入int，但会转化为Int24)
     */
    public void writeInt24(int i) {
        // Bits above the low 24 of i are dropped.
        this.ensureCapacity(this.pos + 3);
        if (this.inBigEndian) {
            this.dataBuffer[this.pos] = (byte) ((i >>> 16) & 0xFF);
            this.dataBuffer[this.pos + 1] = (byte) ((i >>> 8) & 0xFF);
            this.dataBuffer[this.pos + 2] = (byte) (i & 0xFF);
        } else {
            this.dataBuffer[this.pos] = (byte) (i & 0xFF);
            this.dataBuffer[this.pos + 1] = (byte) ((i >>> 8) & 0xFF);
            this.dataBuffer[this.pos + 2] = (byte) ((i >>> 16) & 0xFF);
        }
        this.pos += 3;
    }

    /**
     * 写入 4字节
     *
     * @param i Int32
     */
    public void writeInt32(int i) {
        this.ensureCapacity(this.pos + 4);
        if (this.inBigEndian) {
            this.dataBuffer[this.pos] = (byte) ((i >>> 24) & 0xFF);
            this.dataBuffer[this.pos + 1] = (byte) ((i >>> 16) & 0xFF);
            this.dataBuffer[this.pos + 2] = (byte) ((i >>> 8) & 0xFF);
            this.dataBuffer[this.pos + 3] = (byte) (i & 0xFF);
        } else {
            this.dataBuffer[this.pos] = (byte) (i & 0xFF);
            this.dataBuffer[this.pos + 1] = (byte) ((i >>> 8) & 0xFF);
            this.dataBuffer[this.pos + 2] = (byte) ((i >>> 16) & 0xFF);
            this.dataBuffer[this.pos + 3] = (byte) ((i >>> 24) & 0xFF);
        }
        this.pos += 4;
    }


    /**
     * 写入byte[]
     *
     * @param data
     */
    public void writeBytes(byte[] data) {
        this.writeBytes(data, 0, data.length);
    }

    /**
     * 写入byte[]
     *
     * @param data    byte[]
     * @param srcPos  源开始位置
     * @param length  指定写入length的数量的byte
     */
    public void writeBytes(byte[] data, int srcPos, int length) {
        if (data == null || length <= 0) {
            return;
        }
        // A range that runs past the end of data is cut to what remains: srcPos 2 and length 10 on
        // a 5-byte array write 3 bytes.
        if ((srcPos + length) > data.length) {
            length = data.length - srcPos;
        }
        this.ensureCapacity(this.pos + length);
        System.arraycopy(data, srcPos, this.dataBuffer, this.pos, length);
        this.pos += length;
    }

    /**
     * 填入length字节
     *
     * @param data
     * @param length
     */
    public void writeFillerBytes(byte data, int length) {
        // A length of 0 or less writes nothing.
        this.ensureCapacity(this.pos + length);
        for (int j = 0; j < length; j++) {
            this.dataBuffer[this.pos] = data;
            this.pos++;
        }
    }


    /**
     * Loads a field config file through JsonTools and prints it.
     */
    public static void main(String[] args) {
        JSONArray array = JsonTools.readJsonArrayFile("dataBuffer/QinChuanNB21/1003.json");
        System.out.println(array.toString());
    }

}
