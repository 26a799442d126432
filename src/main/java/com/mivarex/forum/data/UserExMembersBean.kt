/*
 * Immutable value record of an Int id, a String title and two further Int fields.
 */
package com.mivarex.forum.data

data class UserExMembersBean(
    val groupid: Int,
    val grouptitle: String,
    val creditshigher: Int,
    val creditslower: Int
)
