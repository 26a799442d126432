/*
 * Groups DirectConversation entries, an integer count and one NoticeCounts value into a single
 * immutable value.
 */
package com.mivarex.forum.data

data class DirectConversationListHolder(
    val list: List<DirectConversation>,
    val count: Int,
    val noticecounts: NoticeCounts
)
