/*
 * Describes a poll's options, expiry, choice limits, voter count and vote permission; options and
 * remaining time may be null.
 */
package com.mivarex.forum.data

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Poll (
        val polloptions :List<PollOption>?,
        val expiration  :Long,
        val multiple    :Int,
        val maxchoices  :Int,
        val voterscount :Int,
        val visiblepoll :Int,
        val allowvotetype:Int,
        val remaintime  :List<Int>?,
        val allowvote   :Boolean
):Parcelable
