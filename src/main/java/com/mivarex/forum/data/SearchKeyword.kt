/*
 * Wraps one non-null key string. Instances with equal keys compare equal.
 */
package com.mivarex.forum.data

data class SearchKeyword(
    val key: String
)
