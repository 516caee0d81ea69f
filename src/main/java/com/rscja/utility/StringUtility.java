/*
 * Static conversions between bytes, hex text, numbers and bit strings. The hex writers give two
 * uppercase digits per byte with no separator, and the hex reader takes its string two digits at a
 * time.
 */
package com.rscja.utility;

/**
 * 字符串与字节转换工具
 */
public class StringUtility {

    /**
     * 日志标签前缀
     */
    public static final String TAG = "DeviceAPI_";

    /**
     * 是否打印调试信息
     */
    public static final boolean DEBUG = false;

    /**
     * 字节数组转无符号长整数（高位在前）
     */
    public static long byteArrayTolong(byte[] data) {
        long value = 0;
        for (int i = 0; i < data.length; i++) {
            // Big-endian: {0x01, 0x02} gives 258; an empty array gives 0, and past eight bytes the
            // leading ones are shifted out of the long.
            value = (value << 8) | (data[i] & 0xff);
        }
        return value;
    }

    /**
     * 字节数组转十六进制字符串（大写，无空格）
     */
    public static String bytes2HexString(byte[] data) {
        return bytes2HexString(data, data.length);
    }

    /**
     * 前len个字节转十六进制字符串（大写，无空格）
     */
    public static String bytes2HexString(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        // len must not exceed data.length or indexing throws; len 0 gives an empty string.
        for (int i = 0; i < len; i++) {
            sb.append(byte2HexString(data[i]));
        }
        return sb.toString();
    }

    /**
     * 一个字节转两位十六进制字符串（大写）
     */
    public static String byte2HexString(byte b) {
        return String.format("%02X", b & 0xff);
    }

    /**
     * 十六进制字符串转字节数组，如"20261216"转为0x20 0x26 0x12 0x16
     */
    public static byte[] hexString2Bytes(String hex) {
        char[] chars = hexString2Chars(hex);
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    /**
     * 十六进制字符串按两位一组转为字符，每个字符的值为0至255
     */
    public static char[] hexString2Chars(String hex) {
        // An odd length drops the last digit, so "ABC" gives one char 0xAB; a pair that is not hex
        // makes parseInt throw.
        char[] chars = new char[hex.length() / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return chars;
    }

    /**
     * 是否全部为数字
     */
    public static boolean isDecimal(String str) {
        return str.matches("[0-9]+");
    }

    /**
     * 8位二进制字符串转字节，如"00001000"转为0x08
     */
    public static byte BitToByte(String bits) {
        return (byte) Integer.parseInt(bits, 2);
    }
}
