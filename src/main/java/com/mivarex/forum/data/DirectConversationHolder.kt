/*
 * Bundles a list of Message values with an integer count; equality compares both fields.
 */
package com.mivarex.forum.data

data class DirectConversationHolder(
    val list: List<Message>,
    val count: Int
)
