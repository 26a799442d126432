/*
 * Holds one direct-message conversation entry as a data class with value equality; only isnew is
 * mutable, so it can change after creation.
 */
package com.mivarex.forum.data

data class DirectConversation(
    val uid: Long,
    val plid: Long,
    var isnew: Int,
    val pmnum: Int,
    val pmtype: Int,
    val msgfrom: String,
    val msgfromavatar: String,
    val msgfromuid: Long,
    val touid: Long,
    val tousername: String,
    val msgtoavatar: String,
    val message: String,
    val dateline: Long
)
