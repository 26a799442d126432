/*
 * Holds a single mutable unread count, the only field that can change.
 */
package com.mivarex.forum.data

data class AdminMessageEntry(var  unread:Int) {

}
