/*
 * Turns a Thread into a text-only card in a MultiType RecyclerView list. onCreateViewHolder
 * inflates the card layout, and onBindViewHolder fills in the author, group label, time line,
 * title, summary, counts and avatar, then wires taps to App.navigator. Because views are recycled,
 * each bind sets the visibility of the divider and the group label in both branches, so a reused
 * card never keeps an earlier item's state.
 */
package com.mivarex.forum.boards

import androidx.recyclerview.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Thread
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import me.drakeet.multitype.ItemViewBinder

class TextThreadCardBinder : ItemViewBinder<Thread, TextThreadCardBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.view_text_thread_card,parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: Thread) {
        // The last row hides its divider; with 10 items, only position 9 does.
        if (holder.adapterPosition == adapter.itemCount - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        }
        holder.itemView.findViewById<TextView>(R.id.authorTV).text = item.author
        holder.itemView.findViewById<TextView>(R.id.authorTV).setOnClickListener {
            App.navigator.gotoUserDetail(holder.itemView.context,item.authorid)
        }
        if (TextUtils.isEmpty(item.groupname)) {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).text = item.groupname
            // Admin groups get white text on label_admin, and all other groups get darkGray text
            // on label_user.
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).setTextColor(if (item.isadmingroup) holder.itemView.context.getColor(android.R.color.white) else holder.itemView.context.getColor(R.color.darkGray))
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).background = if (item.isadmingroup) holder.itemView.context.getDrawable(R.drawable.label_admin) else holder.itemView.context.getDrawable(R.drawable.label_user)
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.VISIBLE
        }

        // A null, empty or whitespace-only postfrom shows only the time string; otherwise
        // common_postfrom receives the time first and the source second.
        val postMeta = if (item.postfrom == null || item.postfrom!!.isBlank()) {
            Util.getTimeString(item.lastpost)
        } else {
            holder.itemView.context.getString(R.string.common_postfrom,Util.getTimeString(item.lastpost),item.postfrom)
        }
        holder.itemView.findViewById<TextView>(R.id.postMetaTV).text = postMeta
        holder.itemView.findViewById<TextView>(R.id.threadTitleTV).text = item.subject
        holder.itemView.findViewById<TextView>(R.id.threadDescTV).text = item.summary
        // Counts are shown as raw numbers with no grouping or abbreviation.
        holder.itemView.findViewById<TextView>(R.id.repliesTV).text = item.replies.toString()
        holder.itemView.findViewById<TextView>(R.id.viewsTV).text = item.views.toString()
        holder.itemView.setOnClickListener {
            // A thread without an author id cannot be opened yet; show a notice instead
            if (item.authorid == 0L) {
                Toast.makeText(holder.itemView.context,R.string.thread_2b_reviewed,Toast.LENGTH_SHORT).show()
            } else {
                App.navigator.gotoThreadDetail(holder.itemView.context,item.tid)
            }
        }
        // The avatar loads from item.avatar and is tied to this card's context.
        Glide.with(holder.itemView.context)
                .load(item.avatar)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.avatarIV))
        // The avatar tap goes to the same user detail as the author name, using item.authorid.
        holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).setOnClickListener {
            App.navigator.gotoUserDetail(holder.itemView.context,item.authorid)
        }
    }

    /**
     * Holds no view fields, so every bind looks each view up again with findViewById.
     */
    class ViewHolder(root: View): RecyclerView.ViewHolder(root)

}
