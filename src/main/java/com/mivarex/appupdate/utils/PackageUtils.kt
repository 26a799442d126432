/*
 * Reads package metadata through PackageManager. For the running app it returns the label, version
 * name and version code. For an APK file on disk it loads the label, package name, version name
 * and icon. getVerName and getVersionCode catch NameNotFoundException and fall back to an empty
 * string or 0. getAppName declares that exception and lets it reach the caller.
 */
package com.mivarex.appupdate.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * description : 应用包操作工具类
 */
object PackageUtils {

    /**
     * 根据安装包路径获取包名
     * */
    fun apkInfo(apkPath: String, context: Context) {
        val pm = context.packageManager
        val info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES)
        if (info != null) {
            val appInfo = info.applicationInfo
            // The ApplicationInfo of an uninstalled archive must be pointed at the APK before its
            // label and icon can be loaded from the file's resources.
            appInfo.sourceDir = apkPath
            appInfo.publicSourceDir = apkPath
            //得到应用名
            val appName = pm.getApplicationLabel(appInfo).toString()
            //得到包名
            val packageName = appInfo.packageName
            //得到版本名
            val version = info.versionName
            //得到icon
            val icon = pm.getApplicationIcon(appInfo)
            val icon2 = appInfo.loadIcon(pm)

        }
    }

    /**
     * 获取appName
     * @param context
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppName(context: Context): String {
        val packageManager = context.packageManager
        // labelRes is a resource id. When the manifest label is literal text rather than a string
        // resource, it is 0 and getString throws Resources.NotFoundException.
        val labelRes = packageManager.getPackageInfo(context
            .packageName, 0).applicationInfo.labelRes
        return context.resources.getString(labelRes)
    }

    /**
     * 获得当前应用的版本名称.
     *
     * @param context
     * @return
     */
    fun getVerName(context: Context): String {
        // Stays empty if the package lookup throws, so an empty result means the lookup failed.
        var verName = ""
        try {
            verName = context
                .packageManager
                .getPackageInfo(context
                    .packageName, 0).versionName

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return verName
    }

    /**
     * 获得当前应用的版本号.
     *
     * @param mContext
     * @return
     */
    fun getVersionCode(mContext: Context): Int {
        // Stays 0 if the package lookup throws, so 0 signals a failed lookup rather than a real
        // version code.
        var versionCode = 0
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = mContext.packageManager.getPackageInfo(mContext.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return versionCode
    }
}
