/*
 * Renders a LightTopicActivity.LineTextBean as a single line of text in a multitype list:
 * onCreateViewHolder inflates the row layout and onBindViewHolder writes the bean's title into its
 * TextView.
 */
package com.mivarex.forum.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.R
import com.mivarex.forum.forums.LightTopicActivity

import me.drakeet.multitype.ItemViewBinder

class LineTextBinder : ItemViewBinder<LightTopicActivity.LineTextBean, LineTextBinder.ViewHolder>() {


    override fun onBindViewHolder(holder: ViewHolder, item: LightTopicActivity.LineTextBean) {
        holder.itemView.findViewById<TextView>(R.id.lineTextView).text = item.title
    }


    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.item_old_line_text, parent, false)
        return ViewHolder(root)
    }

    /**
     * The holder keeps no fields; the text view is found by id on each bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
