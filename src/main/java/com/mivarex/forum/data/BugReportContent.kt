/*
 * Pairs a nullable align string with a nullable list of PostContent values.
 */
package com.mivarex.forum.data

data class BugReportContent(
    val align: String?,
    val value: List<PostContent>?
)
