/*
 * Immutable and mutable properties are mixed here: six are var and can change in place, which also
 * changes equals and hashCode results.
 */
package com.mivarex.forum.data

/**
 * medalsUnlocked defaults to 0 but stays nullable, so an explicit null is accepted.
 */
data class UserInfo(
    val uid: Int?,
    val miuid: Long?,
    val username: String?,
    val token: String?,
    val token_expire: Long?,
    val profile: Profile?,
    var isfirstpost: Boolean,
    val isfirstlogin: Boolean,
    val isnew: Int,
    val bs_unionid: String?,
    var unionid: String?,
    var medalsUnlocked: Int? = 0,
    var issync: Int,
    var isshow: Int,
    var is_fuck_sync: Boolean
)
