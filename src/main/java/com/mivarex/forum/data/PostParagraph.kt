/*
 * Parcelable paragraph with nullable type and align strings and a nullable PostContent list.
 */
package com.mivarex.forum.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PostParagraph(
    val type: String?, val align: String?, val value: List<PostContent>?
) : Parcelable
