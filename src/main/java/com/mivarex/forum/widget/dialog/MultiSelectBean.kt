/*
 * Holds the title and the option rows that MultiSelectDialog shows, in list order.
 */
package com.mivarex.forum.widget.dialog

data class MultiSelectBean(val title: String, val options: ArrayList<Option>)
