/*
 * Pairs one MsgLikePraiser with the Thread it belongs to as a single like entry.
 */
package com.mivarex.forum.data

data class MsgLike(
        val praiser: MsgLikePraiser,
        val thread: Thread
        )
