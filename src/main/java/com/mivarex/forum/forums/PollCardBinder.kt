/*
 * Shows a forum thread that carries a poll as a card in a RecyclerView list: onCreateViewHolder
 * inflates the card layout, and onBindViewHolder fills it from one Thread each time a row is shown
 * or reused. voteclosed picks the open or closed wording and badge, groupname and isadmingroup
 * style the group label, and postfrom sets the meta line format. The ViewHolder holds no view
 * references, so each view is looked up by id on every bind.
 */
package com.mivarex.forum.forums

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
import com.mivarex.forum.data.Thread
import com.mivarex.forum.glide.userIconImage
import com.blankj.utilcode.util.SpanUtils
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.annotations.NotNull

class PollCardBinder : BaseViewBinder<Thread, PollCardBinder.ViewHolder>() {

    class ViewHolder(@NotNull itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ViewHolder, item: Thread) {
        /**
         * The divider is hidden only on the row whose position equals itemCount - 1, e.g. position
         * 9 of 10 items. Both branches set visibility because a recycled view keeps what the
         * previous row left.
         */
        if (holder.adapterPosition == adapter.itemCount - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        }

        val context = holder.itemView.context
        val span = SpanUtils()
        val prefix = context.getString(R.string.poll_title_prefix)
        /**
         * The title is the span from getSpannStringOfThread, followed by the poll prefix and the
         * subject, in that order.
         */
        span.append(getSpannStringOfThread(context, item, false))
        span.append(prefix + item.subject)

        /**
         * Only voteclosed == 1 counts as closed; any other value, such as 0, picks the open text.
         * item.voters is the format argument in both cases.
         */
        holder.itemView.findViewById<TextView>(R.id.pollDescTV).text = context.getString(
            when (item.voteclosed) {
                1 -> R.string.poll_desc_closed
                else -> R.string.poll_desc_open
            }, item.voters
        )

        holder.itemView.findViewById<TextView>(R.id.pollTitleTV).text = span.create()

        val statusDrawable = when (item.voteclosed) {
            1 -> holder.itemView.context.getDrawable(R.drawable.bg_poll_status_cloded)
            else -> holder.itemView.context.getDrawable(R.drawable.bg_poll_status_voting)
        }
        val statusText = when (item.voteclosed) {
            1 -> holder.itemView.context.getString(R.string.vote_closed)
            else -> holder.itemView.context.getString(R.string.in_voting)
        }
        holder.itemView.findViewById<TextView>(R.id.pollStatusTV).background = statusDrawable
        holder.itemView.findViewById<TextView>(R.id.pollStatusTV).text = statusText

        holder.itemView.findViewById<TextView>(R.id.authorTV).text = item.author

        holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).userIconImage(item.avatar)

        /**
         * An empty or null groupname hides the label. Otherwise text, color and background are all
         * reset, so a reused view keeps no admin styling from an earlier row.
         */
        if (TextUtils.isEmpty(item.groupname)) {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).let {
                it.text = item.groupname
                it.setTextColor(if (item.isadmingroup) holder.itemView.context.getColor(android.R.color.white)
                else holder.itemView.context.getColor(R.color.colorPrimary))
                it.background = if (item.isadmingroup) holder.itemView.context.getDrawable(R.drawable.bg_group_privilege)
                else holder.itemView.context.getDrawable(R.drawable.bg_group_normal)
            }
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.VISIBLE
        }

        val from = item.postfrom
        /**
         * A null or blank postfrom shows only the lastpost time; otherwise post_meta combines the
         * time with postfrom.
         */
        val time = if (from.isNullOrBlank())
            Util.getTimeString(item.lastpost)
        else
            holder.itemView.context.getString(R.string.post_meta, Util.getTimeString(item.lastpost), item.postfrom)

        holder.itemView.findViewById<TextView>(R.id.postMetaTV).text = time

        holder.itemView.findViewById<TextView>(R.id.repliesTV).text = item.replies.toString()

        holder.itemView.findViewById<TextView>(R.id.viewsTV).text = item.views.toString()

        /**
         * The listener is replaced on every bind, so a reused view opens the tid of the Thread it
         * now shows.
         */
        holder.itemView.setOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            App.navigator.gotoThreadDetail(holder.itemView.context, item.tid)
        }
    }

    @NotNull
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the view itself.
        val v = inflater.inflate(R.layout.card_thread_poll, parent, false)
        return ViewHolder(v)
    }
}
