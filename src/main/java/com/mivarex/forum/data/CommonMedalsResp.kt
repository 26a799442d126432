/*
 * Gson maps the JSON keys total and medal_list onto a count and a MedalBean list.
 */
package com.mivarex.forum.data

import com.google.gson.annotations.SerializedName

data class CommonMedalsResp(
    @SerializedName("total")
    val total: Int,
    @SerializedName("medal_list")
    val medallist: List<MedalBean>
)
