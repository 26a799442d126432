/*
 * Holds a reply's author, dateline, avatar, a message that can be reassigned, nullable content,
 * and the replied-to user and post ids.
 */
package com.mivarex.forum.data

data class ThreadPostReply(
        val author: String,
        val authorid: Long,
        val dateline: Long,
        var message: String,
        val content: List<PostContent>?,
        val pid: Int,
        val replied_user: String,
        val replied_uid: Long,
        val replied_pid: Int,
        val avatar: String
)
