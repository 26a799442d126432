/*
 * Pairs an integer code with a message string; as a data class, equality compares both fields.
 */
package com.mivarex.forum.data

data class SharkCodeStatus(val code: Int, val message: String)
