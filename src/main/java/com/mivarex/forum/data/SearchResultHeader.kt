/*
 * Carries a single non-null Int order as its only state.
 */
package com.mivarex.forum.data

data class SearchResultHeader(
    val order: Int
)
