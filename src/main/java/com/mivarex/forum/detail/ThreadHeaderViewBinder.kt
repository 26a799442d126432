/*
 * Renders the header card of a thread in a multitype list: subject, author avatar and name, an
 * optional group badge, the posting time and source, and the view count. onCreateViewHolder
 * inflates the card, and onBindViewHolder looks up each view by id on every bind and fills it from
 * the ThreadHeader. The avatar and the author name both log the click and then open the author's
 * profile through App.navigator. Each branch sets visibility, alpha and text explicitly, so a
 * recycled card keeps nothing from the item it showed before.
 */
package com.mivarex.forum.detail

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.ThreadHeader
import com.mivarex.forum.glide.userIconImage
import de.hdodenhof.circleimageview.CircleImageView
import me.drakeet.multitype.ItemViewBinder

class ThreadHeaderViewBinder : ItemViewBinder<ThreadHeader, ThreadHeaderViewBinder.ViewHolder>() {
    /**
     * Holds no view references, so every bind has to look them up again with findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    override fun onBindViewHolder(holder: ViewHolder, item: ThreadHeader) {
        holder.itemView.also {

            val subjectTV = it.findViewById<TextView>(R.id.threadTitleTV)
            subjectTV.text = item.subject

            val avatarIV = it.findViewById<CircleImageView>(R.id.avatarIV)
            avatarIV.userIconImage(item.avatar)

            val authorTV = it.findViewById<TextView>(R.id.authorTV)
            authorTV.text = item.author

            // A hidden thread is dimmed for everyone except its author
            if (item.hide?.toInt() == 1 && item.authorid.toInt() != Util.getCurrentUserId(it.context)) {
                it.findViewById<TextView>(R.id.txtResolutionState)?.visibility = View.INVISIBLE
                it.findViewById<TextView>(R.id.threadTitleTV).alpha = 0.2f
            } else {
                // Clears any status text left over from a recycled card. The label stays invisible
                // in both branches.
                it.findViewById<TextView>(R.id.txtResolutionState)?.text = ""
                it.findViewById<TextView>(R.id.txtResolutionState)?.visibility = View.INVISIBLE
                it.findViewById<TextView>(R.id.threadTitleTV).alpha = 1f
            }
            // Inside this lambda `it` is the clicked view, so the context comes from
            // holder.itemView.
            avatarIV.setOnClickListener {
                BsAutoTrackHelper.trackViewOnClick(it)
                App.navigator
                    .gotoUserDetail(holder.itemView.context, item.authorid)
            }

            authorTV.setOnClickListener {
                BsAutoTrackHelper.trackViewOnClick(it)
                App.navigator
                    .gotoUserDetail(holder.itemView.context, item.authorid)
            }
            // A null or empty group name hides the badge with GONE, so it takes up no space.
            if (TextUtils.isEmpty(item.groupname)) {
                it.findViewById<TextView>(R.id.groupLabelTV)?.visibility = View.GONE
            } else {
                // Admin groups get white text on the privilege background. Other groups get
                // colorPrimary text on the normal background.
                it.findViewById<TextView>(R.id.groupLabelTV).also { it.text = item.groupname }
                    .setTextColor(
                        if (item.isadmingroup) it.context.getColor(android.R.color.white)
                        else it.context.getColor(R.color.colorPrimary)
                    )
                it.findViewById<TextView>(R.id.groupLabelTV).also {
                    it.background =
                        if (item.isadmingroup) {
                            it.context.getDrawable(R.drawable.bg_group_privilege)
                        } else {
                            it.context.getDrawable(R.drawable.bg_group_normal)
                        }
                }
                // The badge is shown explicitly because a recycled card may still have it GONE.
                it.findViewById<TextView>(R.id.groupLabelTV)?.visibility = View.VISIBLE
            }
            // A blank postfrom shows only the time. Otherwise R.string.post_meta is filled with
            // the time followed by the source.
            it.findViewById<TextView>(R.id.postMetaTV).text =
                if (item.postfrom.isNullOrBlank()) {
                    Util.getTimeString(item.dateline)
                } else {
                    it.context.getString(R.string.post_meta, Util.getTimeString(item.dateline), item.postfrom)
                }

            // Converted to a String because setText with an Int would be read as a resource id.
            it.findViewById<TextView>(R.id.viewsTV).text = item.views.toString()
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the view itself.
        return ViewHolder(inflater.inflate(R.layout.item_thread_header_card, parent, false))
    }
}
