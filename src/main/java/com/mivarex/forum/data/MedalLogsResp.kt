/*
 * Wraps the list of medal log entries kept under the medallogs key.
 */
package com.mivarex.forum.data

data class MedalLogsResp(
    val medallogs:List<MedalLogBean>
)
