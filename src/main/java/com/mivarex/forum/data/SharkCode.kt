/*
 * Immutable value of three strings (code, name and icon), compared field by field.
 */
package com.mivarex.forum.data

data class SharkCode(val code: String, val name: String, val icon: String)
