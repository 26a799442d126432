/*
 * Immutable user summary: id, name, group, credits and activity counts.
 */
package com.mivarex.forum.data

data class MIData(
    val uid: Int,
    val credits: Int,
    val threads: Int,
    val posts: Int,
    val groupname: String,
    val favorite: Int,
    val username: String
)
