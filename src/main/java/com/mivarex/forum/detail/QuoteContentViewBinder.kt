/*
 * Shows a quote block as plain text taken only from the first element of QuoteContent.value. A
 * null or empty list, or a null or empty text, shows an empty string.
 */
package com.mivarex.forum.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.R
import com.mivarex.forum.data.QuoteContent

import me.drakeet.multitype.ItemViewBinder

class QuoteContentViewBinder : ItemViewBinder<QuoteContent, QuoteContentViewBinder.ViewHolder>() {
    override fun onBindViewHolder(vh: ViewHolder, content: QuoteContent) {
        val contentList = content.value
        val text =
            if (contentList == null || contentList.isEmpty()) "" else contentList[0].text
        vh.itemView.findViewById<TextView>(R.id.contentTV).also {
            // The null check keeps a null text out of the TextView, which then shows "".
            it.text = if (text.isNullOrEmpty()) "" else text
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.thread_content_quote, parent, false)
        return ViewHolder(root)
    }

    /**
     * The holder keeps no view references, so contentTV is looked up again on each bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
