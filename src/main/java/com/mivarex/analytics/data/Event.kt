/*
 * Holds one analytics event with Gson-mapped JSON keys, where endTS and content stay null for
 * instant events without attributes.
 */
package com.mivarex.analytics.data

import com.google.gson.annotations.SerializedName

data class Event constructor(
        @SerializedName("eventid") val eventId: String,
        @SerializedName("is_wifi") val isWifi: Boolean,
        @SerializedName("start_ts") val startTS: Long,
        @SerializedName("end_ts") val endTS: Long? = null,
        @SerializedName("content") val content: String? = null
)
