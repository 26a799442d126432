/*
 * Shows an Empty item as a single post_empty row whose hintTV displays the item's hint.
 * onCreateViewHolder inflates the row and onBindViewHolder passes the item to the holder's
 * bindView.
 */
package com.mivarex.forum.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.R
import com.mivarex.forum.data.Empty

import kotlinx.android.synthetic.main.post_empty.view.*

import me.drakeet.multitype.ItemViewBinder

class PostEmptyBinder : ItemViewBinder<Empty, PostEmptyBinder.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Runs on every bind, so a recycled row always shows the current item's hint.
         */
        fun bindView(empty:Empty){
            itemView.hintTV.text = empty.hint
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val itemView = inflater.inflate(R.layout.post_empty, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: Empty) {
        holder.bindView(item)
    }

}
