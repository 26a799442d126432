/*
 * Same fields as SharkCodeContent, a nullable align and a nullable PostContent list, but a
 * separate type.
 */
package com.mivarex.forum.data

data class TextContent(val align: String?, val value: List<PostContent>?)
