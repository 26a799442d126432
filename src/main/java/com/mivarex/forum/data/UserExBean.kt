/*
 * Immutable record of two Long counts, three nullable lists of other records and one nullable
 * string.
 */
package com.mivarex.forum.data

data class UserExBean(
    val experience: Long,
    val more_experience: Long,
    val members: List<UserExMembersBean>?,
    val credit_log: List<UserPointsAndExItemDetailBean>?,
    val description: List<UserExDesBean>?,
    val level_rules_url: String?
)
