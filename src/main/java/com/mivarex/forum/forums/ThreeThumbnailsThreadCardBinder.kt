/*
 * Fills a card for one thread with author, group badge, time and source, title, summary, reply and
 * view counts, and three thumbnails, and wires clicks to user or thread navigation. The base
 * binder inflates the card layout through onCreateViewHolder, then calls onBindViewHolder for each
 * item. The holder keeps no view references, so each bind looks views up by id again. Both
 * branches of each conditional set visibility and alpha, because a recycled card still carries
 * whatever the previous item set.
 */
package com.mivarex.forum.forums

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import cn.gavinliu.android.lib.shapedimageview.ShapedImageView
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Thread
import com.mivarex.forum.glide.loadThumbnailImage
import com.mivarex.forum.glide.userIconImage
import de.hdodenhof.circleimageview.CircleImageView

class ThreeThumbnailsThreadCardBinder :
    BaseViewBinder<Thread, ThreeThumbnailsThreadCardBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: Thread) {
        // Only the adapter's final row hides its divider. With itemCount 10, position 9 hides it
        // and positions 0 to 8 show it.
        if (holder.adapterPosition == adapter.itemCount - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        }

        holder.itemView.findViewById<TextView>(R.id.authorTV).text = item.author
        holder.itemView.findViewById<TextView>(R.id.authorTV).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            App.navigator.gotoUserDetail(holder.itemView.context, item.authorid)
        }

        if (!TextUtils.isEmpty(item.groupname)) {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).let {
                it.text = item.groupname
                // Admin groups get white text on the privilege background. Every other group gets
                // primary-colored text on the normal background.
                it.setTextColor(if (item.isadmingroup) holder.itemView.context.getColor(android.R.color.white) else holder.itemView.context.getColor(R.color.colorPrimary))
                it.background = if (item.isadmingroup) holder.itemView.context.getDrawable(R.drawable.bg_group_privilege) else holder.itemView.context.getDrawable(R.drawable.bg_group_normal)
                it.visibility = View.VISIBLE
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
        }

        // A null or blank postfrom leaves only the time string. Otherwise the post_meta format
        // combines the time with postfrom.
        holder.itemView.findViewById<TextView>(R.id.postMetaTV).text =
            item.postfrom?.let {
                if (it.isBlank()) Util.getTimeString(item.lastpost) else
                    holder.itemView.context.getString(R.string.post_meta, Util.getTimeString(item.lastpost), it)
            } ?: Util.getTimeString(item.lastpost)
        holder.itemView.findViewById<TextView>(R.id.threadTitleTV).text =
            getSpannStringOfThread(holder.itemView.context, item, true)

        // Hidden threads by other users get a dimmed avatar
        if ((item.hide?.let { value -> value.toInt() == 1 } ?: false)
            && item.authorid.toInt() != Util.getCurrentUserId(holder.itemView.context)) {
            holder.itemView.findViewById<TextView>(R.id.txtResolutionState).visibility = View.INVISIBLE
            holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).alpha = 0.2.toFloat()
        } else {
            // This branch covers a null hide, a hide other than 1, and the current user's own
            // threads. It clears the text and restores full opacity so a recycled card does not
            // stay dimmed.
            holder.itemView.findViewById<TextView>(R.id.txtResolutionState).text = ""
            holder.itemView.findViewById<TextView>(R.id.txtResolutionState).visibility = View.INVISIBLE
            holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).alpha = 1.toFloat()
        }
        holder.itemView.findViewById<TextView>(R.id.threadDescTV).text = item.summary
        holder.itemView.findViewById<TextView>(R.id.repliesTV).text = item.replies.toString()
        holder.itemView.findViewById<TextView>(R.id.viewsTV).text = item.views.toString()

        holder.itemView.setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            // An authorid of 0 marks the thread as unavailable, so a toast is shown instead of
            // opening the thread.
            if (item.authorid == 0L) {
                // 已屏蔽
                Toast.makeText(holder.itemView.context, R.string.thread_unavailable, Toast.LENGTH_SHORT).show()
            } else {
                App.navigator.gotoThreadDetail(holder.itemView.context, item.tid)
            }
        }

        holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).userIconImage(item.avatar)
        holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            App.navigator.gotoUserDetail(holder.itemView.context, item.authorid)
        }
        // The images list is assumed to hold at least three entries. A shorter list throws when
        // indexed here.
        holder.itemView.findViewById<ShapedImageView>(R.id.threadThumbnail1IV).loadThumbnailImage(item.images[0])
        holder.itemView.findViewById<ShapedImageView>(R.id.threadThumbnail2IV).loadThumbnailImage(item.images[1])
        holder.itemView.findViewById<ShapedImageView>(R.id.threadThumbnail3IV).loadThumbnailImage(item.images[2])
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // The view is not attached to the parent here because the RecyclerView attaches item views
        // itself.
        val root = inflater.inflate(R.layout.card_thread_three_thumbnails, parent, false)
        return ViewHolder(root)
    }

    /**
     * The holder holds only the root view, and every child is found by id during binding.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
