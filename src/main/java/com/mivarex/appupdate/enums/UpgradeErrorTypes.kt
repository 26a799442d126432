package com.mivarex.appupdate.enums

/**
 * Why a download failed, handed to DownloadStateListener.onFailed.
 */
enum class UpgradeErrorTypes(val type: Int) {
    DOWNLOAD_RESOURCE_IS_NULL(1),
    START_INSTALL_FAILED(2),
    COMPLETE_RENAME_ERROR(3),
    EMPTY_NET_WORK_ERROR(4),
    NET_WORK_NO_WIFI(5)
}
