/*
 * Groups an integer check_status with one BSData and one MIData value, none nullable.
 */
package com.mivarex.forum.data

data class SyncData(val check_status: Int, val bs: BSData, val mi: MIData)
