/*
 * Same shape as VideoContent: an alignment plus nested post content list.
 */
package com.mivarex.forum.data

data class YoukuVideoContent(
    val align: String?,
    val value: List<PostContent>?
)
