/*
 * Binds a forum Thread into a thumbnail card row for a multitype RecyclerView adapter.
 * onCreateViewHolder inflates the card layout and wraps it in a plain ViewHolder. onBindViewHolder
 * then fills each view by looking it up with findViewById on every bind. Rows are recycled, so
 * each branch sets text, visibility or alpha explicitly to avoid state from a previously bound
 * item lingering. Clicks on the author name and on the whole card are first reported to
 * BsAutoTrackHelper, then routed through App.navigator.
 */
package com.mivarex.forum.home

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
import com.mivarex.forum.glide.loadAvatar
import com.mivarex.forum.glide.loadThumbnailImage
import com.blankj.utilcode.util.SpanUtils

import de.hdodenhof.circleimageview.CircleImageView

import me.drakeet.multitype.ItemViewBinder

/**
 * 布局：缩略图信息卡片
 */
class ThumbnailInfoCardBinder : ItemViewBinder<Thread, ThumbnailInfoCardBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: Thread) {

        val itemPosition = holder.adapterPosition
        // The divider is hidden only on the adapter's last row; with 10 items, position 9 shows
        // none and positions 0 to 8 show it.
        if (itemPosition == adapter.itemCount - 1)
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        else
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE

        //  2. 作者
        holder.itemView.findViewById<TextView>(R.id.authorTV).text = item.author

        // Tapping the author name opens that user's detail page by authorid rather than opening
        // the thread.
        holder.itemView.findViewById<TextView>(R.id.authorTV).setOnClickListener { v ->
            BsAutoTrackHelper.trackViewOnClick(v)
            App.navigator.gotoUserDetail(holder.itemView.context, item.authorid)
        }

        //  3. 头像
        val avatarIV = holder.itemView.findViewById<CircleImageView>(R.id.avatarIV)
        avatarIV.loadAvatar(item.avatar)

        //  4. 是否为管理员
        if (TextUtils.isEmpty(item.groupname)) {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
        }
        //  5. 标题
        val spanTitle = SpanUtils()
        if (item.threadtags.isNotEmpty()) {
            // Each tag is appended in the primary color and followed by a plain separator; tags
            // ["A", "B"] with subject "S" give "A · B · S", with only A and B colored.
            item.threadtags.forEach {
                spanTitle.append(it).setForegroundColor(holder.itemView.context.getColor(R.color.colorPrimary))
                spanTitle.append(" · ")
            }
        }
        spanTitle.append(item.subject)
        holder.itemView.findViewById<TextView>(R.id.threadTitleTV).text = spanTitle.create()

        //  6. 描述
        //  额外：他人的隐藏帖子，头像降低透明度
        if (item.hide?.toInt() == 1 && item.authorid.toInt() != Util.getCurrentUserId(holder.itemView.context)) {
            holder.itemView.findViewById<TextView>(R.id.txtHideState).visibility = View.INVISIBLE
            // A null hide value fails the toInt() == 1 check, so the thread counts as not hidden.
            // The else branch restores alpha 1 so a recycled avatar does not stay dimmed.
            holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).alpha = 0.2f
        } else {
            holder.itemView.findViewById<TextView>(R.id.txtHideState).text = ""
            holder.itemView.findViewById<TextView>(R.id.txtHideState).visibility = View.INVISIBLE
            holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).alpha = 1f
        }


        if (TextUtils.isEmpty(item.summary)) {
            // TextUtils.isEmpty also treats a null summary as empty, so the description is
            // collapsed with GONE in that case.
            holder.itemView.findViewById<TextView>(R.id.threadDescTV).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.threadDescTV).text = item.summary
            holder.itemView.findViewById<TextView>(R.id.threadDescTV).visibility = View.VISIBLE
        }

        //  7. 阅读数
        holder.itemView.findViewById<TextView>(R.id.viewsTV).text = item.views.toString()

        //  8. 评论数
        if (item.replies > 0) {
            holder.itemView.findViewById<TextView>(R.id.repliesTV).text = item.replies.toString()
            holder.itemView.findViewById<TextView>(R.id.repliesTV).visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the reply slot's space, so the row layout does not
            // shift when there are zero replies.
            holder.itemView.findViewById<TextView>(R.id.repliesTV).visibility = View.INVISIBLE
        }

        //  额外：帖子整体点击事件
        holder.itemView.setOnClickListener { v ->
            BsAutoTrackHelper.trackViewOnClick(v)

            //  作者 id 为 0 时帖子不可用
            if (item.authorid == 0L) {
                // An authorid of 0 marks the thread as unavailable, so the user gets a short toast
                // instead of navigation.
                Toast.makeText(holder.itemView.context, R.string.thread_unavailable, Toast.LENGTH_SHORT).show()
            } else {
                App.navigator.gotoThreadDetail(holder.itemView.context,item.tid)
            }
        }

        //  额外：缩略图
        val thumbnailIV = holder.itemView.findViewById<ShapedImageView>(R.id.threadThumbnailIV)
        // Only the first entry of images is used as the card thumbnail.
        thumbnailIV.loadThumbnailImage(item.images.first())

    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        val view = inflater.inflate(R.layout.card_info_thread_thumbnail, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
