/*
 * Maps a JSON response onto one object, holding banners, an optional thread list, a change time,
 * notice counts and optional grid items.
 */
package com.mivarex.forum.data

import com.google.gson.annotations.SerializedName

data class InfoThreadHolder(
    @field: SerializedName("banner")
    val banner: List<BannerItem>,
    @field: SerializedName("infomation_list")
    val infoThreadList: List<Thread>?,
    @field: SerializedName("changetime")
    val updateTime: String?,
    @field: SerializedName("noticecounts")
    val counts: NoticeCounts,
    @field: SerializedName("grid_list")
    val grid_list: List<GridListItem>?
)
