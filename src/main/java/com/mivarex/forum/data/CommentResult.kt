/*
 * Holds two integer ids, tid and pid, as one value compared field by field.
 */
package com.mivarex.forum.data

data class CommentResult(
        val tid: Int,
        val pid: Int
)
