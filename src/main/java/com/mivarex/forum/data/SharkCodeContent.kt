/*
 * Pairs a nullable alignment string with a nullable list of PostContent items.
 */
package com.mivarex.forum.data

data class SharkCodeContent(val align: String?, val value: List<PostContent>?)
