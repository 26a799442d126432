/*
 * Bug report record made of non-null String fields plus a mutable ArrayList of image strings.
 */
package com.mivarex.forum.data

data class BugReportBean(
    val title : String,
    val content : String,
    val issueId : String,
    val module : String,
    val frequency : String,
    val time : String,
    val contact : String,
    val images : ArrayList<String>,
    )
