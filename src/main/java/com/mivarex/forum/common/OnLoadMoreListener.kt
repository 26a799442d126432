package com.mivarex.forum.common

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls onLoadMore when a scroll comes to rest with the list's last item in view.
 */
abstract class OnLoadMoreListener : RecyclerView.OnScrollListener() {

    abstract fun onLoadMore()

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.itemCount > 0 &&
            layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1) {
            onLoadMore()
        }
    }
}
