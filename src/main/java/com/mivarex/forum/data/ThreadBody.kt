/*
 * Holds one post's fields as a value; content may be null, while imagelist is a non-null list.
 */
package com.mivarex.forum.data

data class ThreadBody(
    val pid: Long,
    val tid: Long,
    val author: String,
    val dateline: Long,
    val praise_num: Int,
    val praised: String,
    val postfrom: String,
    val message: String,
    val content: List<PostParagraph>?,
    val imagelist: List<String>
)
