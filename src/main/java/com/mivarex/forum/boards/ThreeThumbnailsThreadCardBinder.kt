/*
 * Binds one forum Thread to a list card showing its author, group label, time and source line,
 * title, summary, reply and view counts, avatar and three thumbnails. onCreateViewHolder inflates
 * the card, and onBindViewHolder fills it by calling findViewById on every bind, since the holder
 * keeps no view references. Taps on the author name, avatar or card go through App.navigator to
 * the user or thread detail screens. Rows are recycled, so each bind sets every visibility in both
 * directions and never relies on what a previous item left behind.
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

class ThreeThumbnailsThreadCardBinder : ItemViewBinder<Thread, ThreeThumbnailsThreadCardBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.item_thread_with_three_thumbnails, parent, false))
    }

    /**
     * The whole body reads item afresh, and the click lambdas capture this item, so rebinding a
     * recycled row also replaces its listeners.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: Thread) {
        val pos = holder.adapterPosition
        val last = adapter.itemCount - 1
        // Only the last row hides its divider; with 5 items, position 4 gets GONE and positions 0
        // to 3 get VISIBLE.
        if (pos == last) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        }

        holder.itemView.findViewById<TextView>(R.id.authorTV).text = item.author

        holder.itemView.findViewById<TextView>(R.id.authorTV).setOnClickListener {
            App.navigator.gotoUserDetail(holder.itemView.context, item.authorid)
        }

        // A blank group name hides the label. Otherwise the label is made VISIBLE again, which a
        // recycled row may need.
        if (TextUtils.isEmpty(item.groupname)) {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).text = item.groupname
            // Admin groups get white text on shape_admin_group; all other groups get colorPrimary
            // text on shape_normal_group.
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).setTextColor(if (item.isadmingroup) holder.itemView.context.getColor(android.R.color.white) else holder.itemView.context.getColor(R.color.colorPrimary))
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).background = if (item.isadmingroup) holder.itemView.context.getDrawable(R.drawable.shape_admin_group) else holder.itemView.context.getDrawable(R.drawable.shape_normal_group)
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.VISIBLE
        }

        // With no postfrom, only the time string is shown. Otherwise the time and postfrom fill
        // the two arguments of title_more_time.
        var str = if (item.postfrom.isNullOrBlank()) {
            Util.getTimeString(item.lastpost)
        } else {
            holder.itemView.context.getString(R.string.title_more_time, Util.getTimeString(item.lastpost), item.postfrom)
        }

        holder.itemView.findViewById<TextView>(R.id.postMetaTV).text = str
        holder.itemView.findViewById<TextView>(R.id.threadTitleTV).text = item.subject
        holder.itemView.findViewById<TextView>(R.id.threadDescTV).text = item.summary
        holder.itemView.findViewById<TextView>(R.id.repliesTV).text = item.replies.toString()
        holder.itemView.findViewById<TextView>(R.id.viewsTV).text = item.views.toString()

        holder.itemView.setOnClickListener {
            // An authorid of 0 shows content_invisible in a toast instead of opening the thread.
            if (item.authorid == 0L) {
                Toast.makeText(it.context, R.string.content_invisible, Toast.LENGTH_SHORT).show()
            } else {
                App.navigator.gotoThreadDetail(it.context, item.tid)
            }
        }

        Glide.with(holder.itemView.context)
            .load(item.avatar)
            .into(holder.itemView.findViewById(R.id.avatarIV) as CircleImageView)

        // The avatar and the author name both open the same user detail for authorid.
        holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).setOnClickListener {
            App.navigator.gotoUserDetail(holder.itemView.context, item.authorid)
        }

        // item.images must hold at least three entries; indices 0, 1 and 2 feed thumbnails 1, 2
        // and 3.
        holder.itemView.findViewById<ShapedImageView>(R.id.threadThumbnail1IV).loadThumbnailImage(item.images[0])
        holder.itemView.findViewById<ShapedImageView>(R.id.threadThumbnail2IV).loadThumbnailImage(item.images[1])
        holder.itemView.findViewById<ShapedImageView>(R.id.threadThumbnail3IV).loadThumbnailImage(item.images[2])

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
