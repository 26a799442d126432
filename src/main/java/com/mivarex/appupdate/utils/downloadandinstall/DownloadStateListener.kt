package com.mivarex.appupdate.utils.downloadandinstall

/**
 * What BreakPointDownloadUtils reports; onFailed gets an UpgradeErrorTypes type.
 */
interface DownloadStateListener {
    fun onSuccess()
    fun onProgress(progress: Int)
    fun onCanceled()
    fun onPaused()
    fun onFailed(type: Int)
}
