/*
 * Pairs a nullable alignment string with a nullable PostContent list, so a null list is distinct
 * from an empty one.
 */
package com.mivarex.forum.data

data class ImageContent (
    val align: String?,
    val value: List<PostContent>?
)
