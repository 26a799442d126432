/*
 * Wraps a non-null list of Thread items read from the key list.
 */
package com.mivarex.forum.data

data class LightTopicThreadBean(
    val list: List<Thread>
)
