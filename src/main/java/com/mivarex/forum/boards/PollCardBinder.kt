/*
 * Renders a Thread as a poll card in a multitype RecyclerView list, with a ViewHolder that only
 * wraps the inflated row. Each bind looks up child views by id and sets every field again, because
 * recycled rows keep whatever the previous item left. The voteclosed flag picks the closed or
 * voting strings and badge, and the group fields choose the label style. A tap opens the thread's
 * detail page by tid.
 */
package com.mivarex.forum.boards

import androidx.recyclerview.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Thread
import com.mivarex.forum.glide.loadAvatar
import com.blankj.utilcode.util.SpanUtils

import de.hdodenhof.circleimageview.CircleImageView

import me.drakeet.multitype.ItemViewBinder

class PollCardBinder : ItemViewBinder<Thread, PollCardBinder.ViewHolder>() {

  override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
    val root = inflater.inflate(R.layout.item_thread_poll_card, parent, false)
    return ViewHolder(root)
  }

  override fun onBindViewHolder(holder: ViewHolder, item: Thread) {

    val pos = holder.adapterPosition
    // The divider is hidden only on the last row: with 5 items, position 4 hides it and positions
    // 0 to 3 show it. Both branches set visibility because a recycled holder may carry the other
    // state.
    if(pos==this.adapter.itemCount-1){
      holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
    }else{
      holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
    }

    val context = holder.itemView.context

    val spanUtils = SpanUtils()
        .append(context.getString(R.string.vote) +item.subject)


    // Only voteclosed equal to 1 counts as closed. Any other value, such as 0 or 2, uses the
    // voting text, drawable and status.
    holder.itemView.findViewById<TextView>(R.id.pollDescTV).text =

        context.getString(if (item.voteclosed == 1)R.string.voter_count_closed else R.string.voter_count,
            item.voters)

    // The title is the vote string followed directly by the subject, with no separator added here.
    holder.itemView.findViewById<TextView>(R.id.pollTitleTV).text = spanUtils.create()


    val drawable = if (item.voteclosed == 1) context.getDrawable(R.drawable.vote_tag_closed)
    else context.getDrawable(R.drawable.vote_tag_voting)

    val statusText = if (item.voteclosed == 1) context.getString(R.string.voter_closed)
    else context.getString(R.string.v_voting)

    holder.itemView.findViewById<TextView>(R.id.pollStatusTV).background = drawable
    holder.itemView.findViewById<TextView>(R.id.pollStatusTV).text = statusText

    holder.itemView.findViewById<TextView>(R.id.authorTV).text = item.author

    holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).loadAvatar(item.avatar)


    // TextUtils.isEmpty treats null and an empty name alike and hides the label. The else branch
    // sets VISIBLE again for holders that were hidden earlier.
    if (TextUtils.isEmpty(item.groupname)) {
      holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
    } else {
      holder.itemView.findViewById<TextView>(R.id.groupLabelTV).text = item.groupname
      // Admin groups get white text on the admin background, and other groups get blue text on the
      // plain background.
      holder.itemView.findViewById<TextView>(R.id.groupLabelTV).setTextColor(if(item.isadmingroup) holder.itemView.context.getColor(android.R.color.white) else holder.itemView.context.getColor(R.color.blue))
      holder.itemView.findViewById<TextView>(R.id.groupLabelTV).background = if(item.isadmingroup) holder.itemView.context.getDrawable(R.drawable.shape_admin_group_label_bg) else holder.itemView.context.getDrawable(R.drawable.shape_group_label_bg)
      holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.VISIBLE
    }


    val from = item.postfrom

    // A non-blank postfrom is joined to the time through the post_from format. A null or
    // whitespace-only value shows the time alone.
    val postInfo = if (from != null && !from.isBlank()) holder.itemView.context.getString(R.string.post_from,
        Util.getTimeString(item.lastpost), item.postfrom)
    else Util.getTimeString(item.lastpost)


    holder.itemView.findViewById<TextView>(R.id.postMetaTV).text = postInfo
    holder.itemView.findViewById<TextView>(R.id.repliesTV).text = "${item.replies}"
    holder.itemView.findViewById<TextView>(R.id.viewsTV).text = "${item.views}"

    // The listener is replaced on each bind, so it captures the current item's tid and not one
    // from an earlier binding.
    holder.itemView.setOnClickListener {
      App.navigator.gotoThreadDetail(holder.itemView.context, item.tid)
    }
  }

  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
