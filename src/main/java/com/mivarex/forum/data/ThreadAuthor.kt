/*
 * Holds one author's profile fields as an immutable value; only gender may be null.
 */
package com.mivarex.forum.data

data class ThreadAuthor(
    val author: String,
    val authorid: Long,
    val avatar: String,
    val groupname: String,
    val isadmingroup: Boolean,
    val gender: Int?,
    val sightml: String
)
