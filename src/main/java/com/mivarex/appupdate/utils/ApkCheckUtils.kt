/*
 * Verifies a downloaded upgrade package against an expected MD5 and byte size. On the first
 * mismatch it deletes the file, logs an error and reports a PACKAGE_CHECK_FAILED event. It also
 * converts byte counts to megabytes for display. The MD5 check runs before the size check, so a
 * file that fails both reports only the MD5 failure.
 */
package com.mivarex.appupdate.utils

import com.mivarex.appupdate.feature.report.APIEventReport
import com.mivarex.appupdate.feature.report.APIEventReportType
import com.mivarex.appupdate.utils.logutils.LogUtils
import java.math.BigDecimal

/**
 * description : 校验工具类
 */
object ApkCheckUtils {
    val TAG = ApkCheckUtils::class.java.name

    /**
     * 上报安装包安装检测失败
     * */
    private fun reportCheckFailed(msg: String) {
        APIEventReport.report(APIEventReportType.PACKAGE_CHECK_FAILED.type, msg)
    }

    /**
     * 校验升级包正确性
     * */
    fun checkNewApk(APK_PATH: String, apkMd5: String, apkSize: Long): Boolean {
        //检验MD5
        val apkMD5 = FileMD5Utils().getApkMD5(APK_PATH)
        // Plain string inequality is case-sensitive, so the expected hash must use the same letter
        // case as the one getApkMD5 returns.
        if (apkMD5 != apkMd5) {
            LogUtils.log("更新校验失败.下载资源已清除...", "e", TAG)
            // 删除失败文件
            FileUtil.deleteFile(APK_PATH)
            reportCheckFailed("安装包MD5校验失败")
            return false
        }
        //检验大小
        val apkActualSize = FileUtil.getFileSize1(APK_PATH)
        if (apkActualSize != apkSize) {
            LogUtils.log("更新校验失败.下载资源已清除...", "e", TAG)
            // 删除失败文件
            FileUtil.deleteFile(APK_PATH)
            reportCheckFailed("安装包大小校验失败")
            return false
        }
        return true
    }

    /**
     * bytes转化成MB
     * */
    fun getApkSize(bytesSize: Long): Double =
        BigDecimal((bytesSize / (1024f * 1024f)).toDouble())
            .setScale(1, BigDecimal.ROUND_HALF_UP)
            .toDouble()

}
