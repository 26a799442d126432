package com.mivarex.appupdate.utils.downloadandinstall

/**
 * Collects one download's settings and hands them to BreakPointDownloadUtils.
 */
class DownloadApkHelper {
    private var url = ""
    private var apkName = ""
    private var apkPath = ""
    private var apkSize = 0L
    private var apkMd5 = ""
    private var newApkVersionCode = 0
    private var showTitleTips = true
    private var needProgress = false
    private var installApk = false
    private var needResult = false
    private var resData = ""
    private var listener: DownloadStateListener? = null

    fun setUrl(url: String) = apply { this.url = url }

    fun setApkName(apkName: String) = apply { this.apkName = apkName }

    fun setApkPath(apkPath: String) = apply { this.apkPath = apkPath }

    fun setApkSize(apkSize: Long) = apply { this.apkSize = apkSize }

    fun setApkMD5(apkMd5: String) = apply { this.apkMd5 = apkMd5 }

    fun setNewAPkVersionName(versionCode: Int) = apply { this.newApkVersionCode = versionCode }

    fun setShowTitleTipsOrNot(showTitleTips: Boolean) = apply { this.showTitleTips = showTitleTips }

    fun setNeedProgress(needProgress: Boolean) = apply { this.needProgress = needProgress }

    fun setInstallApkOrNot(installApk: Boolean) = apply { this.installApk = installApk }

    /** With a result wanted, a download that fails offline opens the upgrade screen with resData. */
    fun setNeedResultOrNot(needResult: Boolean) = apply { this.needResult = needResult }

    fun setResData(resData: String) = apply { this.resData = resData }

    fun setOnDownloadStateListener(listener: DownloadStateListener) = apply { this.listener = listener }

    /**
     * Starts the download. No caller asks for a silent install, so a finished package is installed
     * (when asked) through the system installer.
     */
    fun useBreakPoint(): BreakPointDownloadUtils {
        val task = BreakPointDownloadUtils(listener!!)
        task.execute(url, apkName, apkMd5, apkSize.toString(), installApk.toString(),
            false.toString(), needResult.toString(), resData)
        return task
    }
}
