/*
 * An immutable record of one notice: its ids, type, author, title, note text and dateline.
 */
package com.mivarex.forum.data

data class AdminNotice(val id:Long, val uid: Long, val type:String, val authorid: Long, val author:String, val title:String, val note: String, val dateline: Long)
