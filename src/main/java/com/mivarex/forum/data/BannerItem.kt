/*
 * Immutable record of one banner's fields, where only tag may be null.
 */
package com.mivarex.forum.data

data class BannerItem(
    val id: Long,
    val type: Int,
    val jumpurl: String,
    val image: String,
    val pkgname: String,
    val tid: Long,
    val tag: BannerTag?
)
