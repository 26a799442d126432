/*
 * Holds one forum thread's data as a record that Android can pass between components through a
 * Parcel. Only isfavorited, favid and hide can change after construction, and equals and hashCode
 * include them.
 */
package com.mivarex.forum.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parcel code from every constructor property, so each field, including
 * the Poll and the lists, must be a type the plugin can parcel.
 */
@Parcelize
data class Thread(
    val pid: Long,

    val avatar: String,

    val tid: Long,

    val fid: Long,

    val author: String,

    val authorid: Long,

    val views: Int,

    val replies: Int,

    val allreplies: Int,

    val message: String,

    val subject: String,

    val summary: String?,

    val showtype: Int,

    val lastpost: Long,

    val postfrom: String?,

    val images: List<String>,

    val dateline: Long,

    val special: Int,

    val closed: Int,

    val special_poll: Poll?, //投票

    val voteclosed: Int,

    val voters: Int,

    var isfavorited: Int,

    var favid: Int,

    val sightml: String,

    val groupname: String, //用户分组

    val groupid: String,

    val isadmingroup: Boolean,

    val threadtags: List<String>,

    /**
     * 链接地址
     */
    val shareurl: String,

    val gender: Int?,

    val image: String?,

    val digest: Int?,

    /**
     * 时间戳
     */
    val showtime: Long?,

    val heats_status: Int,

    var hide: String?

) : Parcelable {
    /** A poll is the thread whose special is 1, as the card linkers test it. */
    val isPoll: Boolean
        get() = special == 1
}
