/*
 * Groups one thread, its list of posts and its main body into a single value.
 */
package com.mivarex.forum.data

data class ThreadDetail(
    val thread: Thread,
    val postlist: List<ThreadPost>,
    val mainbody: ThreadBody,
    val adminid: Int
)
