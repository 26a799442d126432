/*
 * Pairs notice counters with a thread post list that may be null.
 */
package com.mivarex.forum.data

data class MsgPostData(
    val noticecounts: NoticeCounts,
    val postlist: List<ThreadPost>?
)
