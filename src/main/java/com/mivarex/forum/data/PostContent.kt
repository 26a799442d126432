package com.mivarex.forum.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 给对象解析成kotlin data格式
 */

@Parcelize
data class PostContent(
    val value: String?,
    val message: String?,
    val text: String?,
    val attrs: ContentAttrs?
) : Parcelable
