/*
 * Holds one user's profile as a data class. Most fields are nullable, so missing values stay null
 * rather than falling back to defaults.
 */
package com.mivarex.forum.data

/**
 * Gender is the only var. Data-class equals and hashCode include it, so changing it on an instance
 * already used as a map key alters its hash.
 */
data class Profile(
        val favoritecount: Int,
        val groupid: Int?,
        val isme: Boolean,
        val groupname: String?,
        val isadmingroup: Boolean,
        val credits: Int?,
        val sightml: String?,
        val onlinetime: String?,
        val mobile: String?,
        val weixin: String?,
        val qq: String?,
        val residence: String?,
        val birthday: Long?,
        val medals: String?,
        val avatar: String?,
        val regdate: Long?,
        var gender: Int?,
        val bs_points: Int?,
        val user_medals: List<MedalBean>?,
        val vote: Int?,
        val posts: Int?,
        val favorite: Int?
)
