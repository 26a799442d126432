// Stand-in for com.blanksharkj.utilcode (a repackaged utilcode): hands on to the served com.blankj.utilcode.
package com.blanksharkj.utilcode.util;

public final class NetworkUtils {
    public static boolean isWifiConnected() {
        return com.blankj.utilcode.util.NetworkUtils.isWifiConnected();
    }
}
