/*
 * Adapter that records a read of thread tid each time a PostHeaderBinder holder is attached to the
 * window. Nothing is recorded while tid is null.
 */
package com.mivarex.forum.detail

import androidx.recyclerview.widget.RecyclerView
import com.mivarex.forum.App
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

class ThreadDetailAdapter(item: Items) : MultiTypeAdapter(item) {
    var tid: String? = null

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)

        if (holder is PostHeaderBinder.ViewHolder) {
            tid?.run {
                App.statisticalUtils.saveOneTimeRead(this)
            }
        }

    }
}
