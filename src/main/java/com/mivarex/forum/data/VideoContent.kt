/*
 * Holds a video block's alignment and its nested post content list.
 */
package com.mivarex.forum.data

data class VideoContent(
    val align: String?,
    val value: List<PostContent>?
)
