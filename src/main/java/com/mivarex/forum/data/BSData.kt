/*
 * An immutable record of one user's uid, credits, thread and post counts, group name, favorite
 * count and username.
 */
package com.mivarex.forum.data

data class BSData(val uid:Int, val credits: Int, val threads: Int, val posts: Int, val groupname: String,val favorite: Int, val username: String) {
}
