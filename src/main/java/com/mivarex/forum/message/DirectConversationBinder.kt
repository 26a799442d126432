package com.mivarex.forum.message

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.DirectConversation
import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.item_direct_conversation.view.*

import me.drakeet.multitype.ItemViewBinder

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class DirectConversationBinder : ItemViewBinder<DirectConversation, DirectConversationBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: DirectConversation) {
        val view = holder.itemView
        // No divider below the last conversation
        if (holder.adapterPosition == adapter.itemCount - 1) {
            view.divider.visibility = View.GONE
        } else {
            // Set on every bind because a recycled holder may still have the divider hidden from
            // an earlier last row.
            view.divider.visibility = View.VISIBLE
        }
        // When uid equals msgfromuid, the name, avatar and target id all come from the to-side
        // fields; otherwise they come from the from-side fields.
        view.senderTV.text = if (item.uid == item.msgfromuid) item.tousername else item.msgfrom
        view.postTimeTV.text = Util.getTimeString(item.dateline)
        view.lastMessageTV.text = item.message

        if (item.isnew <= 0){
            holder.badge.hide(false)
        } else {
            // Setting the text again shows a badge that was hidden while bound to another item.
            holder.badge.setBadgeText("N")
        }

        val builder = Glide.with(view.context)
            .load(if (item.uid == item.msgfromuid) item.msgtoavatar else item.msgfromavatar)
            .error(R.drawable.avatar_default)
            .placeholder(R.drawable.avatar_default)
        builder.into(view.avatarIV);

        view.avatarIV.setOnClickListener { clicked ->
            BsAutoTrackHelper.trackViewOnClick(clicked)
            App.navigator.gotoUserDetail(holder.itemView.context, if (item.uid == item.msgfromuid) item.touid else item.msgfromuid)
        }
        holder.itemView.setOnClickListener { clicked ->
            BsAutoTrackHelper.trackViewOnClick(clicked)
            // Hides the badge at once; item.isnew is unchanged, so a rebind of this item shows it
            // again.
            holder.badge.hide(false)
            App.navigator.gotoConversation(holder.itemView.context, if (item.uid == item.msgfromuid) item.touid else item.msgfromuid,
                if (item.uid == item.msgfromuid) item.tousername else item.msgfrom)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.item_direct_conversation, parent, false)
        val holder = ViewHolder(view)
        // One badge per holder, attached to avatarLL and reused across binds.
        holder.badge = QBadgeView(holder.itemView.context).setBadgeText("N")
            .setShowShadow(false).setBadgeTextSize(14f, true)
            .setBadgePadding(4f, true)
            .setBadgeGravity(Gravity.END or Gravity.TOP)
            .bindTarget(
                holder.itemView.avatarLL
            )
        return holder
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var badge : Badge
    }
}
