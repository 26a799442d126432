/*
 * Holds two strings; fid is a String here, whereas Forum stores fid as an Int.
 */
package com.mivarex.forum.data

data class GridListItem(
    val type: String,
    val fid: String
)
