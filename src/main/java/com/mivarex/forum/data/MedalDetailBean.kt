/*
 * Holds one level of a medal, with each property mapped by Gson from a snake_case JSON key.
 */
package com.mivarex.forum.data

import com.google.gson.annotations.SerializedName

/**
 * The icon is read from "image" or from "medal_image". If both keys appear, Gson keeps the last
 * one it reads.
 */
data class MedalDetailBean(
    // 徽章ID
    @SerializedName("medal_id") val medalId: Int,
    // 徽章名称
    @SerializedName("medal_name") val medalName: String,
    // 徽章等级
    @SerializedName("medal_level") val medalLevel: Int,
    // 徽章主题
    @SerializedName("event_text") val eventText: String?,
    // 图标
    @SerializedName(value = "image", alternate = ["medal_image"]) val image: String?,
    // 总分
    @SerializedName("total") val total: Int,
    // 是否被拥有
    @SerializedName("status") val status: Int,
    // 徽章描述
    @SerializedName("description") val description: String?,
    // 徽章获取时间
    @SerializedName("dateline") val dateline: String
)
