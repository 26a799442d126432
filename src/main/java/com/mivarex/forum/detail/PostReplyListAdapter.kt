/*
 * Shows the replies to a post as one text line each, with the author name in blue. When a reply
 * answers another reply, the line reads author, a reply-to string, the replied user, then the
 * message, and both names are blue. The adapter keeps its own mutable list. addItem and addItems
 * append to it and redraw every row with notifyDataSetChanged. Tapping a row logs the tap and
 * calls onClick with that reply's pid and author.
 */
package com.mivarex.forum.detail

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R
import com.mivarex.forum.data.ThreadPost

class PostReplyListAdapter(val ctx: Context, replyList: List<ThreadPost>,
                           val replyid: Long, val onClick:(Long, String) -> Unit)
    : RecyclerView.Adapter<PostReplyListAdapter.ViewHolder>() {
    /**
     * toMutableList makes a copy once, at construction, so later changes to the caller's list are
     * not seen here.
     */
    private var mList: MutableList<ThreadPost>? = replyList.toMutableList()

    fun addItem(item: ThreadPost) {
        mList?.add(item)
        notifyDataSetChanged()
    }

    fun addItems(items: List<ThreadPost>) {
        mList?.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val reply = mList?.get(position) ?: throw NullPointerException()
        holder.bindPostReply(reply)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val root = LayoutInflater.from(ctx).inflate(R.layout.post_reply_commenter_item, parent, false)
        return ViewHolder(root)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindPostReply(reply: ThreadPost) {
            // replyid picks the format: a reply whose replied_pid differs from it answers another
            // reply, so the replied user is named.
            if (reply.replied_pid != replyid) {
                val string = ctx.getString(R.string.post_detail_reply_to)
                val content = SpannableString(reply.author + string + reply.replied_user + "： " + reply.message)
                content.setSpan(ForegroundColorSpan(Color.BLUE), 0, reply.author.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Example: author "Ann" and a reply-to string of length 4 give a first span of
                // 0..3 and a second start of 7. With replied_user "Bo", the second span ends at 7
                // + 4 = 11 and covers "Bo" plus the full-width colon and space.
                val firstLength = reply.author.length + string.length
                val secondLength = firstLength + (reply.replied_user + "： ").length
                content.setSpan(ForegroundColorSpan(Color.BLUE), firstLength, secondLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                itemView.findViewById<TextView>(R.id.replierTV).text = content
            } else {
                val content = SpannableString(reply.author + "： " + reply.message)
                // Here the span runs past the name to also color the full-width colon and space.
                content.setSpan(ForegroundColorSpan(Color.BLUE), 0, (reply.author + "： ").length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                itemView.findViewById<TextView>(R.id.replierTV).text = content
            }
            itemView.setOnClickListener {
                BsAutoTrackHelper.trackViewOnClick(it)
                onClick(reply.pid, reply.author)
            }

        }
    }
}
