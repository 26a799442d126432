/*
 * Holds one praise record: its type, timestamp, praised comment, and the praising user's identity,
 * avatar and group.
 */
package com.mivarex.forum.data

data class MsgLikePraiser(
    val type     : String,
    val dateline : Long,
    val praised_comment : String,
    val uid      : Long,
    val username : String,
    val sightml  : String,
    val avatar   : String,
    val postfrom : String?,
    val groupid  : Int,
    val groupname: String,
    val isadmingroup: Boolean

)
