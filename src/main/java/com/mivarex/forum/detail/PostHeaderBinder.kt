/*
 * Draws a header row of three sort labels, colors the one matching PostHeader.order as selected,
 * and reports taps. The binder inflates topic_detail_post_header. On each bind the view holder
 * recolors the labels and sets click listeners. Each listener logs the tap with BsAutoTrackHelper
 * and then passes 0, 1 or 2 to the constructor's listener. The binder keeps no selection state, so
 * the highlight moves only when an item with a new order is bound.
 */
package com.mivarex.forum.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R
import com.mivarex.forum.data.PostHeader

import me.drakeet.multitype.ItemViewBinder

/**
 * The listener gets 0 from detailsPostByFloor, 1 from detailPostByHot and 2 from detailPostByTime.
 */
class PostHeaderBinder(private val listener: (Int) -> Unit) : ItemViewBinder<PostHeader, PostHeaderBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: PostHeader) {
        holder.bindTopicDetailPost(item, listener)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder{
        val root = inflater.inflate(R.layout.topic_detail_post_header, parent, false)
        return ViewHolder(root)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Normal and selected label colors; the active sort order uses the second one
        private val colorList = intArrayOf(R.color.text_label, R.color.text_label_selected)

        /**
         * Colors and listeners are set again on every bind, so a recycled holder shows the order
         * of the item now bound.
         */
        fun bindTopicDetailPost(post: PostHeader, listener: (Int) -> Unit) {

            itemView.findViewById<TextView>(R.id.detailsPostByFloor).also {
                val color = if (post.order == 0) 1 else 0
                it.setTextColor(it.context.getColor(colorList[color]))
                it.setOnClickListener {
                    BsAutoTrackHelper.trackViewOnClick(it)
                    listener.invoke(0)
                }
            }
            itemView.findViewById<TextView>(R.id.detailPostByHot).also {
                val color = if (post.order == 1) 1 else 0
                it.setTextColor(it.context.getColor(colorList[color]))
                it.setOnClickListener {
                    BsAutoTrackHelper.trackViewOnClick(it)
                    listener.invoke(1)
                }
            }
            itemView.findViewById<TextView>(R.id.detailPostByTime).also {
                val color = if (post.order == 2) 1 else 0
                it.setTextColor(it.context.getColor(colorList[color]))
                it.setOnClickListener {
                    BsAutoTrackHelper.trackViewOnClick(it)
                    listener.invoke(2)
                }
            }
        }
    }

}
