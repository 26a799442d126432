/*
 * Immutable pair of non-null strings; the generated equals compares both.
 */
package com.mivarex.forum.data

data class UserExDesBean(val type: String, val text: String)
