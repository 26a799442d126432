/*
 * Describes one medal log entry. It has no @SerializedName, so JSON keys must match the property
 * names exactly, such as status_text and medalImage.
 */
package com.mivarex.forum.data

data class MedalLogBean(
    val id: Long,
    val uid: Long,
    val medalid: Long,
    val type: Int,
    val image: String,
    val dateline: String,
    val expiration: String,
    val status: Int,
    val reason: String,
    val name: String,
    val description: String,
    val status_text: String,
    val medalImage: String
)
