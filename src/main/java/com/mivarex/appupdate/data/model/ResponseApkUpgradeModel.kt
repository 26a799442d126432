/*
 * Pairs an upgrade strategy with package data in one Serializable response.
 */
package com.mivarex.appupdate.data.model

import java.io.Serializable

data class ResponseApkUpgradeModel(
    val Strategy: ResponseApkUpgradeStrategyModel,
    val Package: ResponseApkUpgradePackageModel
) : Serializable
