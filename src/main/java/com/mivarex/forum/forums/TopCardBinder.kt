/*
 * Builds a forum card from a BoardHolder's thread list, with one tappable row per thread and an
 * expand row when there are more than three threads. onBindViewHolder rebuilds the first three
 * rows and resets the toggle on every bind. The expand listener then calls addItemIsOther(true) or
 * removeOtherItem on the same content LinearLayout. Whether the card is expanded is kept only in
 * the expand icon's rotationX: 0 means collapsed and 180 means expanded.
 */
package com.mivarex.forum.forums

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.data.BoardHolder
import com.mivarex.forum.data.Thread

class TopCardBinder : BaseViewBinder<BoardHolder, TopCardBinder.ViewHolder>() {

    /**
     * Inflates one row per chosen thread into topCardContentLl. With isOther false it adds indices
     * 0 to 2; with isOther true it skips those and adds index 3 onward. For five threads, the
     * first call adds rows 0 to 2 and a later expand adds rows 3 and 4.
     */
    private fun addItemIsOther(holder: ViewHolder, item: BoardHolder, isOther: Boolean) {
        if (item.threadlist != null) {
            for (count in 0 until item.threadlist!!.size) {
                // An entry that is not a Thread throws ClassCastException here.
                val thread = item.threadlist!![count]
                // the first three threads are always shown; the rest only when expanded
                if (isOther) {
                    if (count <= 2) {
                        continue
                    }
                } else if (count > 2) {
                    return
                }
                val view = LayoutInflater.from(holder.itemView.context).inflate(R.layout.card_top_list_item, null)
                val heat = "   "
                val ssb = SpannableStringBuilder(heat)
                ssb.append(thread.subject)
                val span = getImageSpanTop(holder.itemView.context)
                // The image span covers only index 0, so the icon replaces the first of the
                // leading spaces and the rest of the spaces pad it from the subject.
                ssb.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                val tv = view.findViewById<TextView>(R.id.cardTopItemTv)
                tv.setText(ssb)
                view.tag = thread
                view?.setOnClickListener {
                    if (it.tag is Thread) {
                        // goto thread detail activity
                        App.navigator.gotoThreadDetail(holder.itemView.context, (it.tag as Thread).tid)
                    }
                }
                holder.itemView.findViewById<LinearLayout>(R.id.topCardContentLl).addView(
                    view,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
            }
        }
    }

    private fun addOtherItem(holder: ViewHolder, item: BoardHolder) {
        addItemIsOther(holder, item, true)
    }

    /**
     * Drops every child after index 2, keeping the three collapsed rows. This is reached only from
     * the expanded state, where there are more than three threads.
     */
    private fun removeOtherItem(holder: ViewHolder) {
        holder.itemView.findViewById<LinearLayout>(R.id.topCardContentLl).let { container ->
            container.removeViews(3, container.childCount - 3)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, item: BoardHolder) {
        if (item.threadlist != null && item.threadlist!!.size > 3) {
            holder.itemView.findViewById<LinearLayout>(R.id.topCardExpandLl).visibility = View.VISIBLE
            holder.itemView.findViewById<LinearLayout>(R.id.topCardExpandLl).setOnClickListener {
                val iconIv = holder.itemView.findViewById<ImageView>(R.id.topCardExpandIconIv)
                if (iconIv.rotationX == 0f) {
                    addOtherItem(holder, item)
                    holder.itemView.findViewById<TextView>(R.id.topCardExpandDescTv).text =
                        holder.itemView.context.getString(R.string.collapsed_string)
                    holder.itemView.findViewById<ImageView>(R.id.topCardExpandIconIv).rotationX = 180f
                } else {
                    removeOtherItem(holder)
                    holder.itemView.findViewById<TextView>(R.id.topCardExpandDescTv).text =
                        holder.itemView.context.getString(R.string.expand_string)
                    holder.itemView.findViewById<ImageView>(R.id.topCardExpandIconIv).rotationX = 0f
                }
            }
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.topCardExpandLl).visibility = View.GONE
        }
        // Recycled holders may still carry rows, including expanded ones, from another item;
        // without clearing, rows would pile up.
        holder.itemView.findViewById<LinearLayout>(R.id.topCardContentLl).removeAllViews()
        addItemIsOther(holder, item, false)

        // Resets the toggle to collapsed to match the three rows just added. A stale 180 left over
        // from a recycled holder would make the next tap remove rows instead of adding them.
        holder.itemView.findViewById<ImageView>(R.id.topCardExpandIconIv).rotationX = 0f
        holder.itemView.findViewById<TextView>(R.id.topCardExpandDescTv).text =
            holder.itemView.context.getString(R.string.expand_string)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.card_top_list, parent, false)
        return ViewHolder(root)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
