/*
 * Binds a forum thread to a text card in a list. It inflates the card layout once per holder, then
 * on each bind fills in the author, group label, time and source line, title, summary, and reply
 * and view counts. It also wires taps on the card, the author name and the avatar to navigation.
 * Every visibility or alpha value that changes per item is set in both branches, so a recycled
 * holder never keeps state from an earlier item.
 */
package com.mivarex.forum.forums

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Thread
import com.mivarex.forum.glide.userIconImage

import kotlinx.android.synthetic.main.card_thread_text.view.*

class TextThreadCardBinder :
    BaseViewBinder<Thread, TextThreadCardBinder.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder =
        ViewHolder(inflater.inflate(R.layout.card_thread_text, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, item: Thread) {
        /**
         * The divider is hidden only for the last adapter item. For example, with 5 items the
         * holder at position 4 gets GONE and positions 0 to 3 get VISIBLE.
         */
        if (holder.adapterPosition == adapter.itemCount - 1) {
            holder.itemView.divider.visibility = View.GONE
        } else {
            holder.itemView.divider.visibility = View.VISIBLE
        }

        holder.itemView.authorTV.text = item.author

        holder.itemView.authorTV.setOnClickListener {
            App.navigator.gotoUserDetail(holder.itemView.context, item.authorid)
        }

        /**
         * A null or empty group name hides the label. Otherwise admin groups get white text on the
         * privilege background, and other groups get primary-colored text on the normal
         * background.
         */
        if (TextUtils.isEmpty(item.groupname)) {
            holder.itemView.groupLabelTV.visibility = View.GONE
        } else {
            holder.itemView.groupLabelTV.text = item.groupname
            holder.itemView.groupLabelTV.setTextColor(
                holder.itemView.context.getColor(
                    if (item.isadmingroup) android.R.color.white else R.color.colorPrimary
                )
            )
            holder.itemView.groupLabelTV.background =
                holder.itemView.context.getDrawable(
                    if (item.isadmingroup) R.drawable.bg_group_privilege else R.drawable.bg_group_normal
                )
            holder.itemView.groupLabelTV.visibility = View.VISIBLE
        }

        /**
         * A null or blank source shows only the time string. Otherwise post_meta formats the time
         * and the source together.
         */
        val meta = if (item.postfrom.isNullOrBlank()) {
            Util.getTimeString(item.lastpost)
        } else {
            holder.itemView.context.getString(
                R.string.post_meta,
                Util.getTimeString(item.lastpost),
                item.postfrom
            )
        }
        holder.itemView.postMetaTV.text = meta
        holder.itemView.threadTitleTV.text = getSpannStringOfThread(holder.itemView.context, item, true)

        /**
         * The avatar is dimmed only when hide parses to 1 and the author is not the current user.
         * The else branch restores full opacity for recycled holders, and both branches leave
         * txtResolutionState invisible.
         */
        if ((item.hide != null && Integer.parseInt(item.hide) == 1) && item.authorid.toInt() != Util.getCurrentUserId(
                holder.itemView.context
            )) {

            holder.itemView.txtResolutionState.visibility = View.INVISIBLE
            // Dim the avatar of a hidden thread posted by another user
            holder.itemView.avatarIV.alpha = 0.2f
        } else {
            holder.itemView.txtResolutionState.text = ""
            holder.itemView.txtResolutionState.visibility = View.INVISIBLE
            holder.itemView.avatarIV.alpha = 1f
        }
        holder.itemView.threadDescTV.text = item.summary
        holder.itemView.repliesTV.text = item.replies.toString()
        holder.itemView.viewsTV.text = item.views.toString()

        holder.itemView.setOnClickListener {
            // An author id of 0 marks the thread as unavailable, so a toast is shown and
            // navigation is skipped.
            if (item.authorid == 0L) {
                Toast.makeText(
                    holder.itemView.context,
                    R.string.thread_unavailable,
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            App.navigator.gotoThreadDetail(holder.itemView.context, item.tid)
        }
        holder.itemView.avatarIV.userIconImage(item.avatar)
        holder.itemView.avatarIV.setOnClickListener {
            App.navigator.gotoUserDetail(holder.itemView.context, item.authorid)
        }

    }

}
