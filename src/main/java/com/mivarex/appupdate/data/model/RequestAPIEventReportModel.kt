/*
 * Holds one event report's device, app version, network, channel and event data as a Serializable
 * record.
 */
package com.mivarex.appupdate.data.model

import java.io.Serializable

internal data class RequestAPIEventReportModel(
    var DeviceId: String,
    var AndroidId: String,
    var VersionCode: Int,
    var VersionName: String,
    var Network: Int,
    var PhoneModel: String?,
    var PhoneVersion: String?,
    var Channel: String?,
    var EventType: Int,
    var EventMsg: String?,
    var NewVersionCode: Int

) : Serializable
