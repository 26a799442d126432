/*
 * Holds the fields of one thread as an immutable data class; only dateline is declared nullable.
 */
package com.mivarex.forum.data

data class InfoThread(
    val tid: Int,
    val author: String,
    val dateline: String?,
    val views: Int,
    val lastpost: Long,
    val message: String,
    val subject: String,
    val summary: String,
    val special : Int
)
