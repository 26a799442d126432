/*
 * Wraps one hint string, which is the only field that generated equals, hashCode and copy cover.
 */
package com.mivarex.forum.data

data class Footer(val hint: String)
