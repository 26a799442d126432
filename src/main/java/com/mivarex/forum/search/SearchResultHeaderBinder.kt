/*
 * Draws the search result sort bar with four tabs (relevancy, replies, views and post time), tied
 * to order values 0 to 3. On bind it highlights the tab that matches item.order with the selected
 * text colour and background and gives the other tabs the normal style. Each tab's click then
 * reports that tab's index to the listener. A click only reports the index; the highlight changes
 * when the header is bound again with a new order.
 */
package com.mivarex.forum.search

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R
import com.mivarex.forum.data.SearchResultHeader

import me.drakeet.multitype.ItemViewBinder

class SearchResultHeaderBinder(private val listener: (Int) -> Unit) :
    ItemViewBinder<SearchResultHeader, SearchResultHeaderBinder.ViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.search_result_header, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, item: SearchResultHeader) {
        // Index 0 in both arrays is the normal style and index 1 is the selected style, so each
        // lookup below uses 1 only for the tab whose number equals item.order.
        val colorList = intArrayOf(R.color.body_text, R.color.colorPrimary)
        val backgroundList =
            intArrayOf(R.drawable.bg_search_result_header, R.drawable.bg_search_result_header_selected)
        val context = holder.itemView.context
        // For example, with order 2 only viewsTV gets colorPrimary and every other label gets
        // body_text, while an order outside 0 to 3 leaves all four tabs unselected.
        holder.itemView.findViewById<TextView>(R.id.relevancyTV).setTextColor(context.getColor(colorList.get(if (item.order == 0) 1 else 0)))
        holder.itemView.findViewById<TextView>(R.id.repliesTV).setTextColor(context.getColor(colorList.get(if (item.order == 1) 1 else 0)))
        holder.itemView.findViewById<TextView>(R.id.viewsTV).setTextColor(context.getColor(colorList.get(if (item.order == 2) 1 else 0)))
        holder.itemView.findViewById<TextView>(R.id.postTimeTV).setTextColor(context.getColor(colorList.get(if (item.order == 3) 1 else 0)))

        holder.itemView.findViewById<FrameLayout>(R.id.relevancyFL).apply {
            background = context.getDrawable(backgroundList.get(if (item.order == 0) 1 else 0))
        }

        holder.itemView.findViewById<FrameLayout>(R.id.repliesFL).apply {
            background = context.getDrawable(backgroundList.get(if (item.order == 1) 1 else 0))
        }

        holder.itemView.findViewById<FrameLayout>(R.id.viewsFL).apply {
            background = context.getDrawable(backgroundList.get(if (item.order == 2) 1 else 0))
        }

        holder.itemView.findViewById<FrameLayout>(R.id.postTimeFL).apply {
            background = context.getDrawable(backgroundList.get(if (item.order == 3) 1 else 0))
        }

        // The indices passed here must match the order values tested above, or after rebinding a
        // tapped tab would highlight a different one.
        holder.itemView.findViewById<FrameLayout>(R.id.relevancyFL).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            listener.invoke(0)
        }

        holder.itemView.findViewById<FrameLayout>(R.id.repliesFL).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            listener.invoke(1)
        }

        holder.itemView.findViewById<FrameLayout>(R.id.viewsFL).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            listener.invoke(2)
        }

        holder.itemView.findViewById<FrameLayout>(R.id.postTimeFL).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            listener.invoke(3)
        }
    }

    class ViewHolder(card: View) : RecyclerView.ViewHolder(card)
}
