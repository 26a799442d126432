/*
 * Binds one forum thread record to a card with a thumbnail in a RecyclerView list.
 * onCreateViewHolder inflates the card layout, and onBindViewHolder fills the views on each bind,
 * looking every view up by id. Visibility, text and alpha are set in both branches of each check,
 * so a recycled holder keeps nothing from its previous item. Tapping the author name or the avatar
 * opens the user detail screen, and tapping the card opens the thread detail screen unless the
 * thread has no author id.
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

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Thread
import com.mivarex.forum.glide.loadThumbnailImage
import com.mivarex.forum.glide.userIconImage

import de.hdodenhof.circleimageview.CircleImageView

class ThumbnailThreadCardBinder: BaseViewBinder<Thread, ThumbnailThreadCardBinder.ViewHolder>() {

    /**
     * Holds only the root view and caches no child views.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(
            inflater.inflate(
                R.layout.card_thread_thumbnail,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, item: Thread) {
        // The last row hides its divider, so with 10 items only position 9 does. The else branch
        // restores the divider because a holder that was last may be reused at another position.
        if (holder.adapterPosition == adapter.itemCount - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        }

        holder.itemView.findViewById<TextView>(R.id.authorTV).text = item.author
        holder.itemView.findViewById<TextView>(R.id.authorTV).setOnClickListener {
            App.navigator.gotoUserDetail(holder.itemView.context, item.authorid)
        }

        // An admin group gets white text on the privilege background, and any other group gets
        // primary-colour text on the normal background. An empty group name hides the label.
        if (!TextUtils.isEmpty(item.groupname)) {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).text = item.groupname
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).setTextColor(
                holder.itemView.context.getColor(
                    if (item.isadmingroup) android.R.color.white
                    else R.color.colorPrimary
                )
            )
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).background =
                holder.itemView.context.getDrawable(
                    if (item.isadmingroup) R.drawable.bg_group_privilege
                    else R.drawable.bg_group_normal
                )
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
        }

        // With a blank postfrom only the time string is shown; otherwise both the time and
        // postfrom are formatted through the post_meta resource.
        val postMeta = if (item.postfrom.isNullOrBlank()) {
            Util.getTimeString(item.lastpost)
        } else {
            holder.itemView.context.getString(
                R.string.post_meta, Util.getTimeString(item.lastpost),
                item.postfrom
            )
        }
        holder.itemView.findViewById<TextView>(R.id.postMetaTV).text = postMeta

        holder.itemView.findViewById<TextView>(R.id.threadTitleTV).text =
            getSpannStringOfThread(holder.itemView.context, item, true)
        // Hidden threads are dimmed for everyone except their author
        if (item.hide != null && item.hide!!.toInt() == 1 &&
            item.authorid.toInt() != Util.getCurrentUserId(holder.itemView.context)
        ) {
            // Hidden threads dim only the avatar, to 20% opacity.
            holder.itemView.findViewById<TextView>(R.id.txtResolutionState).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).alpha = 0.2F
        } else {
            // The text is cleared and the view made invisible here as well, and the avatar gets
            // full opacity back, so a holder that last showed a hidden thread is reset.
            holder.itemView.findViewById<TextView>(R.id.txtResolutionState).text =
                ""
            holder.itemView.findViewById<TextView>(R.id.txtResolutionState).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).alpha = 1F;
        }

        holder.itemView.findViewById<TextView>(R.id.threadDescTV).text = item.summary

        // Replies and views are numbers, so they are converted to text before being set.
        holder.itemView.findViewById<TextView>(R.id.repliesTV).text = item.replies.toString()

        holder.itemView.findViewById<TextView>(R.id.viewsTV).text = item.views.toString()

        holder.itemView.setOnClickListener {
            // An author id of 0 is taken to mean the thread cannot be opened, so a short toast is
            // shown in place of navigation.
            if (item.authorid == 0L) {
                Toast.makeText(
                    holder.itemView.context, R.string.thread_unavailable,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                App.navigator.gotoThreadDetail(holder.itemView.context, item.tid)
            }
        }
        // The avatar image is loaded from item.avatar through the userIconImage extension.
        holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).userIconImage(item.avatar)
        holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).setOnClickListener {
            App.navigator.gotoUserDetail(holder.itemView.context, item.authorid)
        }

        // The card thumbnail always comes from the first entry of images.
        holder.itemView.findViewById<ShapedImageView>(R.id.threadThumbnailIV)
            .loadThumbnailImage(item.images.first())
    }
}
