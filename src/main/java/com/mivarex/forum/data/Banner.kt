/*
 * Groups banner items, grid list items and notice counts, and any of the three may be null.
 */
package com.mivarex.forum.data

data class Banner(val data:List<BannerItem>?, val grid_list:List<GridListItem>?, val counts: NoticeCounts?) {
}
