/*
 * Parcelable record of one poll option: its id, text, vote count, boolean flag and percent.
 */
package com.mivarex.forum.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PollOption(
    val polloptionid: Int,
    val polloption: String,
    val votes: Int,
    val myvoted: Boolean,
    val percent: Float
) : Parcelable
