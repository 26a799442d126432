/*
 * Looks up another package through PackageManager, answering -1 as the version code and false as
 * the installed state when the package is not found.
 */
package com.mivarex.forum.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object PackageUtils {
    @JvmStatic
    fun getVersionCode(context: Context, packageName: String): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_CONFIGURATIONS
            )
            // From API 28, longVersionCode also carries the major version in its high bits;
            // earlier releases have only the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            -1L
        }
    }

    @JvmStatic
    fun isInstalled(context: Context, packageName: String): Boolean {
        return try {
            // GET_UNINSTALLED_PACKAGES also matches apps that were uninstalled with their data
            // kept.
            null != context.packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES)
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
