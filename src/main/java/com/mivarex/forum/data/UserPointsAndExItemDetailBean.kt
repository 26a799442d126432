/*
 * Immutable log record whose six String fields may each be null.
 */
package com.mivarex.forum.data

data class UserPointsAndExItemDetailBean(
    val operation: String?,
    val reward: String?,
    val created_at: String?,
    val dateline: String?,
    val text: String?,
    val update: String?
)
