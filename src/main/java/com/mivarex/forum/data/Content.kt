/*
 * Bundles a thread with its main body and a mutable forceReload flag.
 */
package com.mivarex.forum.data

data class Content(
    var forceReload:Boolean,
    val thread: Thread,
    val mainbody:ThreadBody
)
