/*
 * Answers whether the app holds a given Android permission, using the context kept by
 * BsuApplication. On API 23 and later it asks checkCallingOrSelfPermission and logs the raw
 * result. On older versions it logs the result but reports the permission as granted whatever it
 * was. Each public check passes one fixed permission name to the private check.
 */
package com.mivarex.appupdate.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.mivarex.appupdate.main.BsuApplication
import com.mivarex.appupdate.utils.logutils.LogUtils

object PermissionUtils {

    /**
     * Read on every access, so BsuApplication.getInstance().myContext must be set before any check, or
     * the !! throws.
     */
    private val appContext: Context
        get() = BsuApplication.getInstance().myContext!!

    /**
     * 检查权限
     */
    private fun checkMyPermission(permission: String): Boolean {
        var permissionGranted = false
        //检测是否有此权限，有则返回0，没有则返回-1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission is queried again inside each log message, so a branch makes two
            // identical system calls.
            if (appContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                LogUtils.log(
                    "PERMISSION_GRANTED" + appContext.checkCallingOrSelfPermission(permission),
                    "i"
                )
                permissionGranted = true
            } else {
                LogUtils.log(
                    "PERMISSION_DENIED" + appContext.checkCallingOrSelfPermission(permission),
                    "e"
                )
                permissionGranted = false
            }
        } else {
            LogUtils.log(
                "M以下" + appContext.checkCallingOrSelfPermission(permission), "e"
            )
            // Before API 23, permissions are granted at install, so the result is reported as true
            // and the check result is only logged.
            permissionGranted = true
        }
        return permissionGranted
    }

    /**
     * 网络访问权限检查
     */
    fun checkAccessNetworkState(context: Context) =
        checkMyPermission(Manifest.permission.ACCESS_NETWORK_STATE)

    /**
     * 读取手机状态权限检查
     */
    fun checkReadPhoneStatePermission(context: Context) =
        checkMyPermission(Manifest.permission.READ_PHONE_STATE)
}
