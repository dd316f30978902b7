/*
 * Wraps a native library, loaded through JNA from a fixed Windows path, that computes a triple-DES
 * MAC and performs triple-DES encryption and decryption keyed by a dispersion factor.
 * decryptResponse parses a JSON reply, unescapes and parses its header, then hands the header and
 * content to decrypt. decrypt verifies the MAC with TripleMAC before calling TripleDESDecrypt and
 * parsing the plaintext as JSON. The three native wrappers share the one library handle set in the
 * constructor, and they turn any nonzero status into a logged warning and a null result.
 * genTradeNo and randomStr build identifiers and random factors without using the library.
 */
package com.telvalia.webmeter.module.CangNanYGSystem;

import com.af.plugins.JsonTools;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * @Description: 苍南物联网表模块加解密动态库调用
 */
public class Tool {
    private final Logger log = Logger.getLogger(Tool.class);

    /**
     * Builds the 11-character prefix, a 14-digit second-resolution timestamp and three random
     * digits, giving 28 characters. nextInt(9) yields only 0 to 8, so the digit 9 never appears in
     * the suffix.
     */
    public static String genTradeNo() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String s = sdf.format(new Date());

        for (int i = 0; i < 3; i++) {
            Random random = new Random();
            s += random.nextInt(9);
        }
        return "CNMCSPKYNYN" + s;
    }

    /**
     * 定义CNICCard表示动态库
     */
    private CNICCard cnicCard = null;

    static {
        // Runs before any instance loads the library, so the Strings passed to the native
        // functions and the strings read back with getString are converted as GBK.
        System.setProperty("jna.encoding", "GBK");
    }

    /**
     * 构造函数，加载CNICCard动态库
     */
    public Tool() {
        // Catching Throwable also covers UnsatisfiedLinkError, so construction never fails; it
        // only logs the problem.
        try {
            // D:\\TripleMACAndDES_DLL\\CNICCard.dll是动态库路径，如果该路径不存在或者未加载则会抛出异常
            cnicCard = Native.loadLibrary("D:\\TripleMACAndDES_DLL\\CNICCard", CNICCard.class);
        } catch (Throwable e) {
            log.error("加载苍南物联网表模块时，动态库加载失败，联系管理员或者蓝石软件技术人员排查处理。");
        }
    }

    /**
     * 生成随机因子
     *
     * @return
     */
    public String randomStr() {
        // Produces 16 decimal digits, each 0 to 9, drawn from SecureRandom.
        Random r = new SecureRandom();
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            int ran1 = r.nextInt(10);
            ret.append(ran1);
        }
        return ret.toString();
    }

    /**
     * 苍南解密响应内容
     *
     * @param data
     * @return
     */
    public JSONObject decryptResponse(String data) {
        // Declared outside the try so the catch block can log whatever was parsed; it logs "null"
        // if parsing itself failed.
        JSONObject response = null;
        try {
            // 解析转换字符串
            response = JsonTools.convertToJson(data);
            // A code of 500 returns null without any decryption. A missing code key makes getInt
            // throw, which the catch also turns into null.
            if (response.getInt("code") == 500) {
                return null;
            }

            // 获取header并转义
            String headerStr = response.getString("header");
            // The header arrives as a Java-escaped JSON string, so it must be unescaped before it
            // can be parsed.
            headerStr = StringEscapeUtils.unescapeJava(headerStr);
            JSONObject header = JsonTools.convertToJson(headerStr);
            log.info(header.toString());
            // 根据header解密加密的内容
            return decrypt(header, response.getString("content"));
        } catch (Throwable e) {
            log.warn("苍南解密响应出现未知错误");
            log.warn(String.valueOf(response));
            e.printStackTrace();
            return null;
        }

    }

    public JSONObject decrypt(JSONObject header, String cipherText) {
        try {
            // A missing DisperseKey or MacValue makes getString throw, and the outer catch returns
            // null.
            String disperseKey = header.getString("DisperseKey");
            String macValue = header.getString("MacValue");
            //按分散因子计算密文的mac，与header中的MacValue一致才解密。否则return null;
            if (macValue.equals(TripleMAC(cipherText, disperseKey))) {
                String temp = TripleDESDecrypt(cipherText, disperseKey);
                log.debug(temp);
                if (temp != null) {
                    return JsonTools.convertToJson(temp);
                } else {
                    log.warn("解密失败");
                    return null;
                }
            } else {
                log.warn("mac 校验未通过，返回null");
                return null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            log.warn("苍南动态库解密出现异常，请及时处理");
            return null;
        }
    }

    /**
     * 计算MAC值
     * inputData 加密内容
     * randomStr 加密因子
     * <p>
     * 返回-2说明随机因子异常，或者密钥长度不正确
     * <p>
     * 其它值请联系软件管理员或软件技术人员
     */
    public String TripleMAC(String inputData, String randomStr) {
        if (null == inputData || null == randomStr) {
            log.warn("分散因子或秘钥长度不正确");
            return null;
        }
        // Native output is written into this 1024-byte buffer. getString(0) reads up to the first
        // NUL byte.
        Pointer pointer = new Memory(1024);
        int s = cnicCard.TripleMAC(inputData, randomStr, pointer);
        // Status 0 is success, -1 means the library is unregistered, and -2 means a bad factor or
        // key length. Any other value is logged together with the inputs.
        if (s == 0) {
            return pointer.getString(0);
        } else if (s == -1) {
            log.warn("动态库未注册，请及时联系苍南仪表厂进行注册。");
            return null;
        } else if (s == -2) {
            log.warn("分散因子或秘钥长度不正确");
            return null;
        } else {
            log.warn("动态库计算MAC值出现一个预期之外的异常");
            log.warn("加密内容：" + inputData);
            log.warn("加密因子：" + randomStr);
            log.warn("加密结果：" + s);
            return null;
        }
    }

    /**
     * 三重DES加密
     * inputData 要加密的数据
     * randomStr 随机因子
     */
    public String TripleDESEncrypt(String inputData, String randomStr) {
        if (null == inputData || null == randomStr) {
            log.warn("分散因子或秘钥长度不正确");
            return null;
        }
        // The catch logs this initial value when the native call throws before assigning s.
        int s = -1;
        try {
            Pointer pointer = new Memory(1024);
            s = cnicCard.TripleDESEncrypt(inputData, randomStr, pointer);
            if (s == 0) {
                return pointer.getString(0);
            } else if (s == -1) {
                log.warn("动态库未注册，请及时联系苍南仪表厂进行注册。");
                return null;
            } else if (s == -2) {
                log.warn("分散因子或秘钥长度不正确");
                return null;
            } else {
                log.warn("动态库加密出现一个预期之外的异常");
                log.warn("加密内容：" + inputData);
                log.warn("加密因子：" + randomStr);
                log.warn("加密结果：" + s);
                return null;
            }
        } catch (Throwable e) {
            log.warn("动态库加密出现异常");
            log.warn("加密内容：" + inputData);
            log.warn("加密因子：" + randomStr);
            log.warn("加密结果：" + s);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 三重DES解密
     * inputData 要解密的数据
     * randomStr 随机因子
     */
    public String TripleDESDecrypt(String inputData, String randomStr) {
        if (null == inputData || null == randomStr) {
            log.warn("分散因子或秘钥长度不正确");
            return null;
        }
        // The catch logs -2 when the native call throws before returning a status.
        int s = -2;
        try {
            Pointer pointer = new Memory(1024);
            s = cnicCard.TripleDESDecrypt(inputData, randomStr, pointer);
            if (s == 0) {
                return pointer.getString(0);
            } else if (s == -1) {
                log.warn("动态库未注册，请及时联系苍南仪表厂进行注册。");
                return null;
            } else if (s == -2) {
                log.warn("分散因子或秘钥长度不正确");
                return null;
            } else {
                log.warn("动态库加密出现一个预期之外的异常");
                log.warn("加密内容：" + inputData);
                log.warn("加密因子：" + randomStr);
                log.warn("加密结果：" + s);
                return null;
            }
        } catch (Throwable e) {
            log.warn("动态库加密出现异常");
            log.warn("加密内容：" + inputData);
            log.warn("加密因子：" + randomStr);
            log.warn("加密结果：" + s);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * C++接口定义
     */
    interface CNICCard extends Library {
        // 计算MAC
        int TripleMAC(String inputData, String RandomStr, Pointer aapszOutStr);

        //加密
        int TripleDESEncrypt(String inputData, String RandomStr, Pointer aapszOutStr);

        //解密
        int TripleDESDecrypt(String inputData, String RandomStr, Pointer aapszOutStr);

    }
}
