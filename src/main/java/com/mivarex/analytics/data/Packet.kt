/*
 * Groups events with a version, device identifiers, model and time under Gson-mapped JSON keys,
 * and only imei may be null.
 */
package com.mivarex.analytics.data

import com.google.gson.annotations.SerializedName

data class Packet (
        @SerializedName("version") val version: String,
        @SerializedName("imei") val imei: String?,
        @SerializedName("mac") val mac: String,
        @SerializedName("model") val model: String,
        @SerializedName("time") val time: Long,
        @SerializedName("events") val events: MutableList<Event>
)
