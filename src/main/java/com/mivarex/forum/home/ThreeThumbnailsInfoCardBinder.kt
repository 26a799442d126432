/*
 * Binds a forum Thread into a card with author, avatar, title, summary, view and reply counts, and
 * three thumbnails, as a multitype ItemViewBinder. onCreateViewHolder inflates the card layout,
 * and onBindViewHolder fills each view by calling findViewById on every bind, since the ViewHolder
 * keeps no view references. Clicks on the author name and on the card are first passed to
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

class ThreeThumbnailsInfoCardBinder : ItemViewBinder<Thread, ThreeThumbnailsInfoCardBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.card_info_three_thumbnails, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: Thread) {
        // The holder's adapter position is compared with the adapter's item count, so with 5 items
        // only position 4 hides its divider. Both branches set visibility because recycled holders
        // keep whatever state their last bind left.
        val position = holder.adapterPosition

        if (position == adapter.itemCount - 1) { // We don't need divider for last card.
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        }


        holder.itemView.findViewById<TextView>(R.id.authorTV).text = item.author
        holder.itemView.findViewById<TextView>(R.id.authorTV).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            App.navigator.gotoUserDetail(holder.itemView.context, item.authorid)
        }

        holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).loadAvatar(item
                .avatar)

        if (TextUtils.isEmpty(item.groupname)) {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
        }

        // Each tag is drawn in colorPrimary and followed by a separator before the subject, so
        // tags ["A", "B"] with subject "S" render as "A · B · S". With no tags, the title is just
        // the subject.
        val spanUtils = SpanUtils()
        if (item.threadtags.isNotEmpty()) {
            item.threadtags.forEach {
                spanUtils.append(it).setForegroundColor(holder.itemView.context.getColor(R.color.colorPrimary))
                spanUtils.append(" · ")
            }
        }
        spanUtils.append(item.subject)

        holder.itemView.findViewById<TextView>(R.id.threadTitleTV).text = spanUtils.create()

        // A thread counts as hidden when hide equals 1 and its author is not the current user;
        // then the avatar is dimmed to 0.2 alpha. The other branch resets the alpha to 1 so a
        // reused holder does not stay dimmed.
        if (item.hide!=null && item.hide!!.toInt() ==1 && item.authorid.toInt() != Util.getCurrentUserId(holder.itemView.context))
        {

            holder.itemView.findViewById<TextView>(R.id.txtHideState).visibility = View.INVISIBLE
            holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).alpha = 0.2f

        }else{

            holder.itemView.findViewById<TextView>(R.id.txtHideState).text =""
            holder.itemView.findViewById<TextView>(R.id.txtHideState).visibility = View.INVISIBLE
            holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).alpha = 1f
        }

        // An empty or null summary collapses the description with GONE, so it takes no space in
        // the card.
        if (TextUtils.isEmpty(item.summary)) {
            holder.itemView.findViewById<TextView>(R.id.threadDescTV).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.threadDescTV).text = item.summary
            holder.itemView.findViewById<TextView>(R.id.threadDescTV).visibility = View.VISIBLE
        }

        holder.itemView.findViewById<TextView>(R.id.viewsTV).text = item.views.toString()
        // With zero replies the count is made INVISIBLE rather than GONE, so the row keeps its
        // layout spacing.
        if (item.replies > 0) {
            holder.itemView.findViewById<TextView>(R.id.repliesTV).text = item.replies.toString()
            holder.itemView.findViewById<TextView>(R.id.repliesTV).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<TextView>(R.id.repliesTV).visibility = View.INVISIBLE
        }

        holder.itemView.setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            // An author id of 0 makes the card show an unavailable message instead of opening the
            // thread.
            if (item.authorid==0L)
            {
                Toast.makeText(holder.itemView.context,R.string.thread_unavailable,Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            App.navigator.gotoThreadDetail(holder.itemView.context, item.tid)

        }

        // The three thumbnails read indices 0 to 2 directly, so the images list must hold at least
        // three entries or get throws.
        holder.itemView.findViewById<ShapedImageView>(R.id.threadThumbnail1IV)
                .loadThumbnailImage(item.images.get(0))

        holder.itemView.findViewById<ShapedImageView>(R.id.threadThumbnail2IV)
                .loadThumbnailImage(item.images.get(1))

        holder.itemView.findViewById<ShapedImageView>(R.id.threadThumbnail3IV)
                .loadThumbnailImage(item.images.get(2))

    }

    /**
     * Holds only the inflated card view, which onBindViewHolder searches on each bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
