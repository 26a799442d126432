/*
 * Wraps a single immutable integer order value in a data class.
 */
package com.mivarex.forum.data

data class PostHeader(
    val order: Int
)
