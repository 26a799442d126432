/*
 * Holds one integer, and generated equals and hashCode depend on that value alone.
 */
package com.mivarex.forum.data

data class EmptyHolder(val unused: Int)
