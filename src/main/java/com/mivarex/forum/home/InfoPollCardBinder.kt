/*
 * Binds a forum Thread that carries a poll into a home-feed card for a multitype RecyclerView
 * adapter. onCreateViewHolder inflates the poll card layout for each new holder. onBindViewHolder
 * refills that layout on every bind, looking each view up with findViewById. The voteclosed flag
 * decides the description text, the status background and the status label together. Tapping the
 * card reports the click to the analytics helper first and then opens the thread detail for the
 * bound tid.
 */
package com.mivarex.forum.home

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.data.Thread
import com.mivarex.forum.glide.loadAvatar
import com.blankj.utilcode.util.SpanUtils
import de.hdodenhof.circleimageview.CircleImageView
import me.drakeet.multitype.ItemViewBinder

class InfoPollCardBinder: ItemViewBinder<Thread, InfoPollCardBinder.ViewHolder>()  {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.card_info_thread_poll, parent, false))
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ViewHolder, item: Thread) {
        val itemView = holder.itemView
        /**
         * Only the last row of the whole adapter hides its divider, so with 5 items position 4
         * gets GONE and positions 0 to 3 get VISIBLE; both branches assign a value, so a recycled
         * holder never keeps the previous row's choice.
         */
        if(holder.adapterPosition == adapter.itemCount-1){
            itemView.findViewById<View>(R.id.divider).visibility=View.GONE
        }else{
            itemView.findViewById<View>(R.id.divider).visibility=View.VISIBLE
        }
        val context = itemView.context

        /**
         * The localized prefix is joined to the subject as one plain segment with no span styling,
         * so the title renders as prefix plus subject.
         */
        val pollTitle = SpanUtils().append(context.getString(R.string.poll_title_prefix)+item.subject)
        itemView.findViewById<TextView>(R.id.pollTitleTV).text = pollTitle.create()

        /**
         * Only voteclosed equal to 1 counts as closed, and any other value is treated as open; the
         * voter count is passed as the format argument of whichever string is chosen.
         */
        itemView.findViewById<TextView>(R.id.pollDescTV).text = context.getString(if( item.voteclosed == 1 )R.string.poll_desc_closed else R.string.poll_desc_open, item.voters)

        /**
         * The same voteclosed test is repeated for the badge, so the description, background and
         * label always agree on closed versus voting.
         */
        var statusBg:Drawable = if(item.voteclosed==1)itemView.context.getDrawable(R.drawable.bg_poll_status_cloded) else itemView.context.getDrawable(R.drawable.bg_poll_status_voting)
        var statusLabel:String = if(item.voteclosed==1)itemView.context.getString(R.string.vote_closed) else itemView.context.getString(R.string.in_voting)
        itemView.findViewById<TextView>(R.id.pollStatusTV).background = statusBg
        itemView.findViewById<TextView>(R.id.pollStatusTV).setText(statusLabel)

        itemView.findViewById<TextView>(R.id.authorTV).text = item.author
        itemView.findViewById<CircleImageView>(R.id.avatarIV).loadAvatar(item.avatar)
        if(TextUtils.isEmpty(item.groupname)){
            itemView.findViewById<TextView>(R.id.groupLabelTV).visibility=View.GONE
        }else{
            itemView.findViewById<TextView>(R.id.groupLabelTV).visibility=View.GONE
        }

        itemView.findViewById<TextView>(R.id.viewsTV).text = item.views.toString()
        /**
         * Zero or negative replies use INVISIBLE rather than GONE, which keeps the counter's space
         * so the views count does not shift between rows.
         */
        if(item.replies >0) {
            itemView.findViewById<TextView>(R.id.repliesTV).text = item.replies.toString()
            itemView.findViewById<TextView>(R.id.repliesTV).visibility = View.VISIBLE
        }else{
            itemView.findViewById<TextView>(R.id.repliesTV).visibility = View.INVISIBLE
        }

        /**
         * A new listener is set on every bind so it captures the item currently bound to this
         * holder, not one from an earlier bind.
         */
        holder.itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                BsAutoTrackHelper.trackViewOnClick(p0)
                App.navigator.gotoThreadDetail(holder.itemView.context, item.tid)
            }
        })
    }

}
