/*
 * Binds one past search keyword as a history row with a remove icon. Both click paths log the
 * tapped view through the analytics helper first and then pass the keyword string to a constructor
 * callback: the remove icon goes to itemRemoveListener, and a tap on the row itself goes to
 * itemClickListener.
 */
package com.mivarex.forum.search

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R
import com.mivarex.forum.data.SearchKeyword

import me.drakeet.multitype.ItemViewBinder

class SearchKeywordBinder(private val itemRemoveListener: (String) -> Unit, private val itemClickListener: (String) -> Unit) :
    ItemViewBinder<SearchKeyword, SearchKeywordBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: SearchKeyword) {
        holder.itemView.findViewById<TextView>(R.id.keyTV).text = item.key
        // Both handlers capture item.key at bind time and are set again on every bind, so a
        // recycled row always reports the keyword it is currently showing.
        holder.itemView.findViewById<ImageView>(R.id.removeBtn).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            itemRemoveListener.invoke(item.key)
        }

        holder.itemView.setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            itemClickListener.invoke(item.key)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(
            inflater.inflate(
                R.layout.list_item_search_history_item,
                parent,
                false
            )
        )
    }

    class ViewHolder(root: View) : RecyclerView.ViewHolder(root)
}
