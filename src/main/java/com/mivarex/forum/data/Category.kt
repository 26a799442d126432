/*
 * Category record whose forums field holds a list of Int values, alongside fid, allowSharkCode and
 * name.
 */
package com.mivarex.forum.data

data class Category(
    val fid: Int,
    val allowSharkCode: Int,
    val name: String,
    val forums: List<Int>
)
