/*
 * Describes one medal, so one class can parse two JSON shapes: id, name, status and image each
 * accept two key spellings.
 */
package com.mivarex.forum.data

import com.google.gson.annotations.SerializedName

/**
 * Gson fills each aliased property from either key, so medal_id fills medalid. The var fields
 * (type, status_text, errormsg, event_text) can be reassigned after parsing.
 */
data class MedalBean(@SerializedName(value = "medalid",alternate = arrayOf("medal_id")) val medalid: Int,
                     @SerializedName(value = "name",alternate = arrayOf("medal_name")) val name: String,
                     val available: Int?,
                     val image: String?,
                     var type: Int?,
                     @SerializedName("description") val description: String?,
                     var status_text: String?,
                     @SerializedName(value = "status_value",alternate = arrayOf("status"))val status_value: String?,
                     @SerializedName(value = "medalImage",alternate = arrayOf("medal_image")) val medalImage: String?,
                     var errormsg: String?,
                     var event_text: String?)
