/*
 * Banner tag whose Gson mapping reads the JSON keys text_color and background_color into txt_color
 * and bg_color; every field is nullable.
 */
package com.mivarex.forum.data

import com.google.gson.annotations.SerializedName

data class BannerTag(
    val content: String?,
    @SerializedName("text_color") val txt_color: String?,
    @SerializedName("background_color") val bg_color: String?
)
