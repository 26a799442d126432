/*
 * Wraps a single integer uid in a data class with value equality.
 */
package com.mivarex.forum.data

data class CommentHide(
        val uid: Int
)
