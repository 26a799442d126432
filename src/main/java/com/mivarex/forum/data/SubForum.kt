/*
 * Describes one subforum by id, name and icon, plus integer counts of threads, posts and today's
 * posts.
 */
package com.mivarex.forum.data

data class SubForum(val fid: Int, val name: String, val threads: Int, val posts: Int, val todayposts: Int, val icon: String)
