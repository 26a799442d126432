/*
 * Pairs a list of AdminNotice records with a count value kept apart from the list's size.
 */
package com.mivarex.forum.data

data class AdminNoticeHolder(val list:List<AdminNotice>, val count:Int) {
}
