/*
 * Groups one Forum with its list of Thread values and a total count.
 */
package com.mivarex.forum.data

data class BoardHolder(
    val forum: Forum,
    val threadlist: List<Thread>,
    val totalnum: Int
)
