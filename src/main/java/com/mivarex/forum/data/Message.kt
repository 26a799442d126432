/*
 * Models one private message with sender and recipient names and avatars, deriving a direction
 * flag by comparing msgfromid with uid.
 */
package com.mivarex.forum.data

import com.mivarex.forum.data.source.ForumRepository

/**
 * As a data class, equals, hashCode and copy cover only constructor fields, so the computed
 * direction is never compared or copied.
 */
data class Message(
    val uid: Long,
    val plid: Long,
    val pmtype: Int,
    val pmid: Long,
    val dateline: Long,
    val message: String,
    val content: List<PostParagraph>?,
    val msgfromid: Long,
    val msgfrom: String,
    val msgfromavatar: String,
    val touid: Long,
    val tousername: String,
    val toavatar: String
) {
    /** ForumRepository.DIRECTION_REC when the signed-in user (uid) sent it, else 0. */
    val messages_direction: Int
        get() = if (msgfromid == uid) ForumRepository.DIRECTION_REC else 0
}
