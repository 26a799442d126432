/*
 * Holds a medal's name, description, event and image. Each is mapped from a snake_case JSON key
 * and declared non-null.
 */
package com.mivarex.forum.data

import com.google.gson.annotations.SerializedName

data class MedalRule(
    @SerializedName("medal_name")
    val medalName: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("medal_event")
    val medalEvent: String,
    @SerializedName("medal_image")
    val medalImage: String
)
