/*
 * Groups typeid, fid and name. Equality requires all three to match.
 */
package com.mivarex.forum.data

data class SectionData(
    val typeid: Int,
    val fid: Int,
    val name: String
)
