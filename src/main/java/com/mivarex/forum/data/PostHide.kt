/*
 * Holds one mutable integer, so its equality and hash change when reassigned.
 */
package com.mivarex.forum.data

data class PostHide(
    var hide: Int
)
