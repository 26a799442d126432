/*
 * Wraps a single immutable integer uid in a data class.
 */
package com.mivarex.forum.data

data class PostStamp(
    val uid: Int
)
