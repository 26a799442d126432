/*
 * Pairs a nullable alignment string with a nullable list of PostContent.
 */
package com.mivarex.forum.data

data class QuoteContent(
    val align: String?,
    val value: List<PostContent>?
)
