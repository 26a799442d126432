/*
 * Wraps one hint string, so two instances are equal exactly when their hints match.
 */
package com.mivarex.forum.data

data class Empty(val hint: String)
