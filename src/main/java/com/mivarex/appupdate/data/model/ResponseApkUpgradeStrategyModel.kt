/*
 * Carries nullable integer codes for the upgrade type, pre-download, and popup style, count and
 * interval.
 */
package com.mivarex.appupdate.data.model

import java.io.Serializable

data class ResponseApkUpgradeStrategyModel(
    val UpgradeType: Int?,//更新类型
    val PreDownload: Int?,//预下载
    val PopStyle: Int?,//弹窗样式
    val PopTimes: Int?,//弹窗次数
    val PopInterval: Int?//弹窗间隔
) : Serializable
