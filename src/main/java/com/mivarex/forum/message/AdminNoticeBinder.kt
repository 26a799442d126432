/*
 * Lets a MultiType list show system notices: onCreateViewHolder inflates the notice row, and
 * onBindViewHolder fills its views with the notice's title, note and author. It also turns the
 * notice's dateline into display text through Util.getTimeString.
 */
package com.mivarex.forum.message

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.AdminNotice

import kotlinx.android.synthetic.main.item_admin_notice.view.*

import me.drakeet.multitype.ItemViewBinder

/**
 * Binds one system notice: its title, time, text and sender.
 */
class AdminNoticeBinder : ItemViewBinder<AdminNotice, AdminNoticeBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: AdminNotice) {
        val view = holder.itemView
        view.titleTV.text = item.title
        view.postTimeTV.text = Util.getTimeString(item.dateline)
        view.messageTV.text = item.note
        view.senderTV.text = item.author
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // Inflated with the parent for its layout params but not attached, because RecyclerView
        // adds the row itself.
        val view = inflater.inflate(R.layout.item_admin_notice, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
