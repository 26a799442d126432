/*
 * Binds the search-history header: it shows the item's hint as the title and wires the clear
 * button so that each tap is first logged through the analytics helper and then passed to the
 * listener given to the constructor.
 */
package com.mivarex.forum.search

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R
import com.mivarex.forum.data.SearchHistoryHeader

import me.drakeet.multitype.ItemViewBinder

/**
 * The listener receives only Unit, so it learns that clear was tapped but gets no data about the
 * header, and it runs once per click.
 */
class SearchHistoryHeaderBinder(private val listener:(Unit) -> Unit) : ItemViewBinder<SearchHistoryHeader, SearchHistoryHeaderBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: SearchHistoryHeader) {
        holder.itemView.findViewById<TextView>(R.id.titleTV).text = item.hint
        holder.itemView.findViewById<TextView>(R.id.clearBtn).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            listener.invoke(Unit)
        }
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.item_search_history_header,parent,false))
    }

    class ViewHolder(root:View) : RecyclerView.ViewHolder(root)
}
