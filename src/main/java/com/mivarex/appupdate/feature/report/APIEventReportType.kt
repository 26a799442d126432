/*
 * Kinds of update events reported to the server, each with a numeric code and description.
 */
package com.mivarex.appupdate.feature.report

/**
 * 上报事件类型
 */
enum class APIEventReportType(val type: Int, val description: String) {
    DOWNLOAD_COMPLETE(1, "新版本安装包下载完成"),
    PACKAGE_CHECK_FAILED(2, "新版本安装包校验失败"),
    INSTALL_COMPLETE(3, "新版本安装完成")
}
