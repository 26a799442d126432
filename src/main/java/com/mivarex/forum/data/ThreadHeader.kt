/*
 * Holds a thread's summary fields; hide is the only var, so it can be reassigned after
 * construction, and hide and postfrom may be null.
 */
package com.mivarex.forum.data

data class ThreadHeader(
    val subject: String,
    val avatar: String,
    val author: String,
    val authorid: Long,
    val groupname: String,
    val isadmingroup: Boolean,
    val dateline: Long,
    val postfrom: String?,
    val views: Int,
    var hide: String?
)
