/*
 * Result of posting a thread, holding only its tid.
 */
package com.mivarex.forum.post

data class PostThreadResult(

    val tid: Long
)
