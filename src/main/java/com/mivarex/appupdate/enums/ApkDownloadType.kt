package com.mivarex.appupdate.enums

/**
 * 预下载, the server's Strategy.PreDownload.
 */
enum class ApkDownloadType(val type: Int) {
    BEFOREHAND_DOWNLOAD(1)
}
