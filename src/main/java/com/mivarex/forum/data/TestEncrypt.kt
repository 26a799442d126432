/*
 * Holds three non-null strings (username, time and uid) with value-based equality.
 */
package com.mivarex.forum.data

data class TestEncrypt(val username: String, val time: String, val uid: String)
