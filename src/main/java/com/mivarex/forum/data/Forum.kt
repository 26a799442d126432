/*
 * Immutable record of a forum's counters, text fields and two nested lists, compared field by
 * field.
 */
package com.mivarex.forum.data

data class Forum(
    val fid: Int,
    val name: String,
    val threads: Int,
    val posts: Int,
    val icon: String?,
    val banner: String?,
    val description: String?,
    val todayposts: Int,
    val moderators: String,
    val sublist: List<SubForum>,
    val classlist: List<SectionData>
) {

}
