/*
 * Binds a forum Thread to a list row for a multitype RecyclerView adapter. onCreateViewHolder
 * inflates the row layout, and onBindViewHolder sets the divider before handing off to
 * ViewHolder.bind, which fills in the title, author, counts and thumbnail. Views are looked up by
 * id on every bind rather than cached. Because rows are recycled, most branches set visibility,
 * alpha or the image in both cases, so a reused view does not keep the previous thread's state.
 * Tapping a row records a click event, then opens the thread detail screen by tid.
 */
package com.mivarex.forum.home

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.bumptech.glide.Glide
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Thread
import com.mivarex.forum.glide.loadAvatar
import com.mivarex.forum.glide.loadThumbnailImage
import com.blankj.utilcode.util.SpanUtils

import de.hdodenhof.circleimageview.CircleImageView

import me.drakeet.multitype.ItemViewBinder

class InfoThreadViewBinder : ItemViewBinder<Thread, InfoThreadViewBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: Thread) {
        val position = holder.adapterPosition
        // The adapter's last row hides its divider so no separator follows the final item; with
        // itemCount 5, only position 4 gets GONE.
        if (position == adapter.itemCount - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        }
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.list_item_infothread, parent, false)
        return ViewHolder(root)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(thread: Thread) {
            // Builds the title as a styled span: each tag in the primary colour followed by " · ",
            // then the subject, so tags [A, B] and subject S give "A · B · S" with A and B
            // coloured.
            val spanUtils = SpanUtils().let {
                thread.threadtags.let { tags ->
                    if (tags.isNotEmpty()) {
                        tags.forEach { tagName ->
                            it.append(tagName)
                                    .setForegroundColor(itemView.context.getColor(R.color.colorPrimary))
                            it.append(" · ")
                        }
                    }
                }
                it.append(thread.subject)
            }
            itemView.findViewById<TextView>(R.id.threadTitleTV).text = spanUtils.create()

            // Dims the avatar to 0.2 alpha when the thread has hide set to 1 and the viewer is not
            // its author; the else branch restores alpha 1 for recycled rows.
            if (thread.hide != null && thread.hide!!.toInt() == 1
                    && thread.authorid.toInt() != Util.getCurrentUserId(itemView.context)) {
                itemView.findViewById<TextView>(R.id.txtHideState).visibility = View.INVISIBLE
                itemView.findViewById<CircleImageView>(R.id.avatarIV).alpha = 0.2f
            } else {
                itemView.findViewById<TextView>(R.id.txtHideState).text = ""
                itemView.findViewById<TextView>(R.id.txtHideState).visibility = View.INVISIBLE
                itemView.findViewById<CircleImageView>(R.id.avatarIV).alpha = 1f
            }

            // A null or empty summary collapses the description (GONE) so the row shrinks instead
            // of leaving a blank gap.
            if (TextUtils.isEmpty(thread.summary)) {
                itemView.findViewById<TextView>(R.id.threadDescTV).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.threadDescTV).text = thread.summary
                itemView.findViewById<TextView>(R.id.threadDescTV).visibility = View.VISIBLE
            }

            itemView.findViewById<TextView>(R.id.authorTV).text = thread.author
            itemView.findViewById<CircleImageView>(R.id.avatarIV).loadAvatar(thread.avatar)
            if (TextUtils.isEmpty(thread.groupname)) {
                itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
            }
            itemView.findViewById<TextView>(R.id.viewsTV).text = thread.views.toString()
            // The reply count shows only when positive; for zero replies INVISIBLE still keeps the
            // view's space in the layout.
            if (thread.replies > 0) {
                itemView.findViewById<TextView>(R.id.repliesTV).let {
                    it.text = thread.replies.toString()
                    it.visibility = View.VISIBLE
                }
            } else {
                itemView.findViewById<TextView>(R.id.repliesTV).visibility = View.INVISIBLE
            }
            // Only the first image becomes the thumbnail; with no images, Glide's load is cleared
            // so a recycled view drops the previous thread's picture.
            if (thread.images != null && thread.images.isEmpty().not()) {
                    itemView.findViewById<ShapedImageView>(R.id.threadThumbnail).loadThumbnailImage(thread.images[0])
            } else {
                Glide.with(itemView.context).clear(itemView.findViewById<ShapedImageView>(R.id.threadThumbnail))
            }
            // The listener is replaced on every bind so a recycled row opens the thread it
            // currently shows.
            itemView.setOnClickListener {
                BsAutoTrackHelper.trackViewOnClick(it)
                navToThreadDetail(thread.tid)
            }
        }

        /**
         * Navigation goes through the app-wide navigator, using the row's context.
         */
        private fun navToThreadDetail(tid: Long) {
            App.navigator.gotoThreadDetail(itemView.context, tid)
        }
    }
}
