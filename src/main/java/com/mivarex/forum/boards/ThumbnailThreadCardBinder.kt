/*
 * Binds one forum thread to a card row in a multitype list that shows the author, group label,
 * post time and source, title, summary, counts, avatar and a thumbnail. The adapter calls
 * onCreateViewHolder to inflate the card layout and onBindViewHolder each time a row shows a
 * thread. Binding looks up every view by id on each call and resets visibility both ways, since
 * rows are recycled. Taps on the author name or avatar open the author's profile, and taps on the
 * card open the thread.
 */
package com.mivarex.forum.boards

import androidx.recyclerview.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Thread
import com.mivarex.forum.glide.loadThumbnailImage
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import me.drakeet.multitype.ItemViewBinder

class ThumbnailThreadCardBinder : ItemViewBinder<Thread, ThumbnailThreadCardBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // Passing false leaves attaching the row to RecyclerView.
        return inflater.inflate(R.layout.thumbnail_thread_card_item, parent, false)
                .run {
                    ViewHolder(this)
                }

    }

    override fun onBindViewHolder(holder: ViewHolder, item: Thread) {
        // Only the row at the adapter's last position hides its divider, and the else branch
        // restores it when a recycled row is reused higher up.
        if (holder.adapterPosition == adapter.itemCount - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        }
        holder.itemView.findViewById<TextView>(R.id.authorTV).text = item.author
        holder.itemView.findViewById<TextView>(R.id.authorTV).setOnClickListener {
            App.navigator.gotoUserDetail(holder.itemView.context, item.authorid)
        }

        // A null or empty group name hides the label, so any stale text from a recycled row stays
        // unseen.
        if (TextUtils.isEmpty(item.groupname)) {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).text = item.groupname
            // Admin groups get white text on the admin label background, and other groups get blue
            // text on the plain label.
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).setTextColor(holder.itemView.context.getColor(if (item.isadmingroup) {
                android.R.color.white
            } else {
                R.color.colorBlue
            }))
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).background = holder.itemView.context.getDrawable(if (item.isadmingroup) {
                R.drawable.admin_group_label
            } else {
                R.drawable.group_label
            })
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.VISIBLE
        }

        val postMetaText: String
        // With no usable source, the meta line is just the formatted last-post time; otherwise
        // both go into the last_post_time_via string.
        if(item.postfrom == null || item.postfrom.isNullOrBlank()) {
            postMetaText = Util.getTimeString(item.lastpost)
        } else {
            postMetaText = holder.itemView.context.getString(R.string.last_post_time_via, Util.getTimeString(item.lastpost), item.postfrom)
        }
        holder.itemView.findViewById<TextView>(R.id.postMetaTV).text = postMetaText

        holder.itemView.findViewById<TextView>(R.id.threadTitleTV).text = item.subject
        holder.itemView.findViewById<TextView>(R.id.threadDescTV).text = item.summary
        holder.itemView.findViewById<TextView>(R.id.repliesTV).text = item.replies.toString()
        holder.itemView.findViewById<TextView>(R.id.viewsTV).text = item.views.toString()
        // Each bind replaces the click listener, so it always captures the thread now shown.
        holder.itemView.setOnClickListener {
            // An author id of 0 marks a thread that can no longer be opened
            if (item.authorid == 0L) {
                Toast.makeText(holder.itemView.context, R.string.cannot_view_soft_deleted, Toast.LENGTH_SHORT).show()
            } else {
                App.navigator.gotoThreadDetail(holder.itemView.context, item.tid)
            }
        }

        // Glide loads the avatar URL into the circular view, scoped to the row's context.
        Glide.with(holder.itemView.context).load(item.avatar)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.avatarIV))
        holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).setOnClickListener {
            App.navigator.gotoUserDetail(holder.itemView.context, item.authorid)
        }

        val thumbnailIV = holder.itemView.findViewById<ShapedImageView>(R.id.threadThumbnailIV)
        // The images list must hold at least one entry, because first() throws on an empty list.
        thumbnailIV.loadThumbnailImage(item.images.first())
    }

    /**
     * Holds no cached views, so each bind finds its views by id.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
