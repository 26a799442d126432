/*
 * Reads device identity and environment values through Android system services and Build fields,
 * using the application context held by BsuApplication. The deviceId, MAC address and SIM serial
 * getters each check the read-phone-state permission first. They return an empty string when the
 * permission is missing, when the value is null or empty, or when the platform call throws inside
 * their try. The remaining properties are recomputed on every read and are not cached.
 */
package com.mivarex.appupdate.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.mivarex.appupdate.main.BsuApplication
import com.mivarex.appupdate.utils.logutils.LogUtils
import java.lang.reflect.Method
import java.util.Locale
import java.util.Objects

object DeviceUtils {

    /**
     * Looked up on every access instead of cached, so any use before the application context is
     * set throws on the !!.
     */
    private val appContext: Context
        get() = BsuApplication.getInstance().myContext!!

    /**
     * 获取手机唯一标识
     * */
    val deviceId: String
        get() {
            var phoneId = ""
            // The permission check sits outside the try, so a missing permission returns before
            // TelephonyManager is touched.
            if (!PermissionUtils.checkReadPhoneStatePermission(appContext)) {
                LogUtils.log("Failed to get deviceId.No permission.", "e")
                return ""
            }
            try {
                val tm = appContext.getSystemService(
                    Context.TELEPHONY_SERVICE) as TelephonyManager
                val id = tm.deviceId
                // A null or empty ID leaves phoneId at its empty default, so callers see the same
                // result as for a missing permission.
                if (id != null && id != "") {
                    phoneId = id
                }
            } catch (e: Exception) {
                LogUtils.log(e.printStackTrace().toString(), "e")
            }
            return phoneId
        }

    /**
     * No permission check and no try here, so any exception from the settings lookup reaches the
     * caller.
     */
    fun getAndroidId(): String = Settings.System.getString(appContext.contentResolver,
        Settings.Secure.ANDROID_ID)

    /**
     * 获取手机MAC地址
     */
    fun getMacAddress(context: Context): String {
        var phoneId = ""
        try {
            if (!PermissionUtils.checkReadPhoneStatePermission(context)) {
                LogUtils.log("Failed to get mac address.No permission.", "e")
                return ""
            }
            // A missing Wi-Fi service fails here, and the catch below turns that failure into an
            // empty result.
            val wifi = Objects.requireNonNull(context
                .getSystemService(Context.WIFI_SERVICE) as WifiManager)
            val info = wifi.connectionInfo
            val id = info.macAddress
            if (!TextUtils.isEmpty(id)) {
                phoneId = id
            }
        } catch (e: Exception) {
            LogUtils.log(e.printStackTrace().toString(), "e")
        }
        return phoneId
    }

    /**
     * 获取手机sim卡唯一标识
     */
    fun getSnNum(context: Context): String {
        var snNum = ""
        try {
            if (!PermissionUtils.checkReadPhoneStatePermission(context)) {
                LogUtils.log("Failed to get sn number.No permission.", "e")
                return ""
            }
            val telephonyManager = context
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val id = telephonyManager.simSerialNumber
            // TextUtils.isEmpty treats null as empty, so a device without a readable SIM serial
            // also yields an empty string.
            if (!TextUtils.isEmpty(id)) {
                snNum = id
            }
        } catch (e: Exception) {
            LogUtils.log(e.printStackTrace().toString(), "e")
        }
        return snNum
    }


    fun getMiuiDevice() {
        val smClazz = Class.forName("miui.telephony.TelephonyManager")
        var m: Method? = null
        for (method in smClazz.methods) {
            if (method.name == "getDefault") {
                m = method
            }
        }
        val miuiTm = m?.invoke(null)
        val miuiDeviceId = miuiTm?.javaClass?.getMethod("getMiuiDeviceId")?.invoke(miuiTm) as String

    }

    /**
     * 获取手机型号
     */
    val systemModel: String
        get() = Build.MODEL


    /**
     * 获取手机类型
     */
    val deviceBrand: String
        get() = Build.BRAND


    /**
     * 获取android当前版本号
     */
    val systemVersion: String
        get() = Build.DISPLAY

    /**
     * 获取屏幕方向
     */
    val screenState: Int get() = appContext.resources.configuration.orientation

    /**
     * 获取当前语言
     */
    val systemLanguage: String get() = Locale.getDefault().language


    /**
     * 获取语言包
     */
    val systemLanguageList: Array<Locale> get() = Locale.getAvailableLocales()

}
