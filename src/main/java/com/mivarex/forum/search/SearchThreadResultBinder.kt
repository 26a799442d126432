/*
 * Binds forum thread search results to RecyclerView rows in a multitype adapter.
 * onCreateViewHolder inflates the row layout. onBindViewHolder fills in the title, summary,
 * formatted last-post time and the reply and view counts, forwards clicks to the supplied listener
 * and styles the last row differently.
 */
package com.mivarex.forum.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Thread

import kotlinx.android.synthetic.main.item_search_thread_result.view.*

import me.drakeet.multitype.ItemViewBinder

class SearchThreadResultBinder(private val listener: (Thread) -> Unit) : ItemViewBinder<Thread, SearchThreadResultBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: Thread) {
        holder.itemView.threadTitleTV.text = item.subject
        holder.itemView.threadDescTV.text = item.summary
        holder.itemView.lastPostTimeTV.text = Util.getTimeString(item.lastpost)
        holder.itemView.repliesTV.text = item.replies.toString()
        holder.itemView.viewsTV.text = item.views.toString()
        // The click listener is set again on every bind so a recycled row reports its current
        // item; the analytics tracking call runs before the listener.
        holder.itemView.setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            listener(item)
        }
        // Both branches set both views because recycled holders keep their old visibility; with 5
        // items, only position 4 hides its divider and shows the trailing padding.
        if(holder.adapterPosition == adapter.itemCount-1){
            holder.itemView.divider.visibility = View.GONE
            holder.itemView.lastPaddingHolder.visibility = View.VISIBLE
        }else{
            holder.itemView.divider.visibility = View.VISIBLE
            holder.itemView.lastPaddingHolder.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.item_search_thread_result, parent, false))
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
