/*
 * Carries one non-null hint string. Equal hints make equal instances.
 */
package com.mivarex.forum.data

data class SearchHistoryHeader(
    val hint: String
)
