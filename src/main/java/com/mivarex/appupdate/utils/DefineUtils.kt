/*
 * Holds the download folder path and the integer codes that select which upgrade dialog to show.
 */
package com.mivarex.appupdate.utils

import com.mivarex.appupdate.main.BsuApplication

object DefineUtils {
    /* 下载路径 */
    const val APK_FOLDER = "/BSUpgradeDownload"
    /**
     * Built once, when DefineUtils is first touched, so BsuApplication's context must already be
     * set by then or the !! throws.
     */
    val APK_SAVE_PATH =
        BsuApplication.getInstance().myContext!!.externalCacheDir.toString() + APK_FOLDER + "/"

    /* 展示哪个弹窗 */
    const val SHOW_WHICH_DIALOG = ""
    const val SHOW_UPGRADE_DIALOD = 1
    const val SHOW_PROGRESS_DIALOG = 2
    const val SHOW_NO_NET_WORK_TIPS_DIALOG = 3
    const val SHOW_NO_WIFI_TIPS_DIALOG = 4
}
