/*
 * Carries the optional attributes of one content element as a Parcelable value, so it can be
 * passed between Android components.
 */
package com.mivarex.forum.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * All properties are nullable, so missing JSON keys stay null; Gson reads the JSON key model into
 * module.
 */
@Parcelize
data class ContentAttrs(
    val src: String?,
    val poster: String?,
    val align: String?,
    val width: Int?,
    val height: Int?,
    val href: String?,
    val i: Boolean?,
    val strong: Boolean?,
    val u: Boolean?,
    val color: String?,
    val bgcolor: String?,
    val appsize: Int?,
    val game: String?,
    val icon: String?,
    val sharkcode: String?,
    val id: String?,
    @SerializedName("model")
    val module: String?,
    val frequency: String?,
    val event: String?,
    val contact: String?,
    val status: String?
) : Parcelable
