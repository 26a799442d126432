/*
 * Classifies the current connection as none, Wi-Fi, or a mobile generation and returns one of the
 * NETWORK_* codes. It returns -1 when the access-network-state permission is missing. The checks
 * run in order: no active or unavailable network first, then Wi-Fi connected or connecting, then
 * the telephony network type. An active Wi-Fi link therefore wins over mobile data.
 */
package com.mivarex.appupdate.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.mivarex.appupdate.utils.logutils.LogUtils

/**
 * description : 网络类型获取
 */
object NetTypeUtils {
    val NETWORK_NONE = 0

    val NETWORK_WIFI = 1

    val NETWORK_2G = 2

    val NETWORK_3G = 3

    val NETWORK_4G = 4

    val NETWORK_MOBILE = 5

    /**
     * 获取当前网络状态
     * */
    fun getNetworkState(context: Context): Int {
        // -1 lies outside the 0–5 range of the NETWORK_* codes, so callers must handle it
        // separately.
        if (!PermissionUtils.checkAccessNetworkState(context)) {
            LogUtils.log("Failed to get network state.No permission.", "e")
            return -1
        }
        // 获取系统的网络服务
        val connManager = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        
        // 如果当前没有网络
        val activeNetworkInfo = connManager.activeNetworkInfo
        if (null == activeNetworkInfo || !activeNetworkInfo.isAvailable) {
            return NETWORK_NONE
        }
        
        // 无线网络
        var activeNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        // CONNECTING counts as Wi-Fi too, so a link that is still being set up already returns
        // NETWORK_WIFI.
        if (activeNetInfo != null && (activeNetInfo.state == NetworkInfo.State.CONNECTED || activeNetInfo.state == NetworkInfo.State.CONNECTING)) {
            return NETWORK_WIFI
        }
        // 手机网络
        val telManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Reading networkType can throw SecurityException. That case falls back to
        // NETWORK_TYPE_UNKNOWN, which matches no branch below and ends as NETWORK_MOBILE.
        val networkType = try {
            telManager.networkType
        } catch (e: SecurityException) {
            TelephonyManager.NETWORK_TYPE_UNKNOWN
        }

        // Examples: EDGE gives NETWORK_2G (2), HSPAP gives NETWORK_3G (3), LTE gives NETWORK_4G
        // (4), and any type not listed, such as NR, gives NETWORK_MOBILE (5).
        when (networkType) {

        // 2G网络

            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> return NETWORK_2G
        // 3G网络
            TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPAP -> return NETWORK_3G

            TelephonyManager.NETWORK_TYPE_LTE// 4G网络
            -> return NETWORK_4G
            else
            -> return NETWORK_MOBILE
        }
    }

}
