/*
 * Maps a server reply's Data, Code and Message JSON keys, with Data typed by T.
 */
package com.mivarex.analytics.data

import com.google.gson.annotations.SerializedName

class WebServiceResult<T>(
        @SerializedName("Data") val data: T,
        @SerializedName("Code") val errorCode: String,
        @SerializedName("Message") val message: String
)
