/*
 * One selectable row: desc is the text shown, and the whole Option goes back to the listener.
 */
package com.mivarex.forum.widget.dialog

data class Option(val id: Int, val desc: String)
