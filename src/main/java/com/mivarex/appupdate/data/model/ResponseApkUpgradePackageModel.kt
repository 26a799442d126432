/*
 * Carries one upgrade package: version code and name, display text, publish time, and the APK's
 * URL, size and MD5.
 */
package com.mivarex.appupdate.data.model

import java.io.Serializable

data class ResponseApkUpgradePackageModel(
    val VersionCode: Int,
    val VersionName: String,
    val Title: String?,
    val IconUrl: String?,
    val NewFeature: String?,//升级内容
    val PublishTime: Long?,
    val ApkUrl: String?,
    val ApkSize: Long?,
    val ApkMd5: String?
) : Serializable
