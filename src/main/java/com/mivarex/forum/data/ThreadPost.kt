/*
 * Holds one post as a Parcelable data record; @Parcelize generates the parceling code from the
 * constructor properties, so each property type must itself be supported by Parcelize.
 */
package com.mivarex.forum.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The var properties can be changed on an existing instance, and replies nests further ThreadPost
 * objects that are parceled recursively with the parent.
 */
@Parcelize
data class ThreadPost(
    val author:String,
    val authorid:Long,
    val dateline:Long,
    val fid:Long,
    val pid:Long,
    val tid:Long,
    val heats:Int,
    val closed:Int,
    val position:Int,
    var praise_num:Int,
    var replynum:Int,
    val isstick:Int,
    var message:String,
    val content:List<PostParagraph>?,
    val imagelist:List<String>,
    var praised:String,
    val postfrom:String,
    var replies:List<ThreadPost>?,
    val avatar:String,
    val thread:Thread,
    val sightml:String,
    val groupname:String,
    val isadmingroup:Boolean,
    val replied_user:String,
    val replied_uid:Long,
    val replied_pid:Long,
    val rpid:Long,
    val reply_id:Long,
    var hide:String?,
    var adminid:Int
):Parcelable
