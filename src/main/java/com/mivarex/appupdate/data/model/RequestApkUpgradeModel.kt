/*
 * Holds the device, app version, network and channel fields of an upgrade request as a
 * Serializable record.
 */
package com.mivarex.appupdate.data.model

import java.io.Serializable

internal data class RequestApkUpgradeModel(
    var DeviceId: String,
    var VersionCode: Int,
    var VersionName: String,
    var Network: Int,
    var PhoneModel: String?,
    var PhoneVersion: String?,
    var AndroidId: String?,
    var Channel: String?
) : Serializable
