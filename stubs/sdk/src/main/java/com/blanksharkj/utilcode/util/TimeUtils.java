// Stand-in for com.blanksharkj.utilcode (a repackaged utilcode): hands on to the served com.blankj.utilcode.
package com.blanksharkj.utilcode.util;

public final class TimeUtils {
    public static long getNowMills() {
        return com.blankj.utilcode.util.TimeUtils.getNowMills();
    }
}
