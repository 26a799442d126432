/*
 * Bundles notice counts with the like entries; callers must handle a null list.
 */
package com.mivarex.forum.data

data class MsgLikeData(
        val noticecounts: NoticeCounts,
        val list: List<MsgLike>?
        )
