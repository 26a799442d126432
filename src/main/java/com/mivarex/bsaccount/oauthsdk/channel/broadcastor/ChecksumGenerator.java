/*
 * Builds the command checksum: gen joins content, version and package, keeps characters 1 to 8,
 * and returns the lowercase MD5 hex of those as bytes.
 */
package com.mivarex.bsaccount.oauthsdk.channel.broadcastor;

import java.security.MessageDigest;

/**
 * 生成校验码
 */
public class ChecksumGenerator {
    /**
     * Returns 32 lowercase hex characters for MD5, two per digest byte, or null if hashing throws.
     */
    public static final String	md5Hex(byte[] data) {
        char[] hexdigits = { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            byte[] bytes = md.digest();
            int i = 0;
            char[] temp = new char[bytes.length * 2];

            for (byte b  : bytes) { // 对于数组中每个字节
                // The & 0xF drops the sign bits the byte picks up when it is widened, so byte -1
                // (0xFF) gives index 15, 'f'.
                temp[(i++)] = hexdigits[(b >>> 4 & 0xF)];//取字节中的高 4 位的数字转换(>>>,无符号右移)
                temp[(i++)] = hexdigits[(b & 0xF)];    //取字节中的低 4 位的数字转换
            }
            return new String(temp);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] gen(String appid, int appVer, String appSig) {
        StringBuffer localStringBuffer = new StringBuffer();
        if (appid != null) {
            localStringBuffer.append(appid);
        }
        localStringBuffer.append(appVer).append(appSig).append("ddIiidfd");
        // The fixed 8-character suffix plus at least one digit of appVer make the string at least
        // 9 long, so this never throws; content "abcdefghijk" keeps "bcdefghi".
        String str = localStringBuffer.toString().substring(1, 9);
        return md5Hex(str.getBytes()).getBytes();
    }
}
