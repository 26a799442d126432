/*
 * Pairs one comment post with its reply posts and a separate totalnum count.
 */
package com.mivarex.forum.data

data class CommentDetail(
    val comment: ThreadPost,
    val replies: List<ThreadPost>,
    val totalnum: Int
)
