/*
 * Holds six integer counters for system, post, praise, private-message and task notices.
 */
package com.mivarex.forum.data

data class NoticeCounts(
    val system:Int,
    val post:Int,
    val praise:Int,
    val newpm:Int,
    val totalpm:Int,
    val task:Int
)
