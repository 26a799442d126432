// Stand-in for com.blanksharkj.utilcode (a repackaged utilcode): hands on to the served com.blankj.utilcode.
package com.blanksharkj.utilcode.util;

public final class EncodeUtils {
    public static byte[] base64Encode(String input) {
        return com.blankj.utilcode.util.EncodeUtils.base64Encode(input);
    }
}
