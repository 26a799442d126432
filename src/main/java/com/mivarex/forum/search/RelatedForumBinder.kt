/*
 * Shows one Forum as a tile in the horizontal related-forums strip: onCreateViewHolder inflates
 * the tile layout, and onBindViewHolder puts the forum name in the text view and passes the icon
 * value to loadBoardIcon for the image view.
 */
package com.mivarex.forum.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.R
import com.mivarex.forum.data.Forum
import com.mivarex.forum.glide.loadBoardIcon

import me.drakeet.multitype.ItemViewBinder

class RelatedForumBinder : ItemViewBinder<Forum, RelatedForumsBinder.ViewHolder>() {
    /**
     * Views are looked up by id on every bind, so a recycled tile always has both its name and its
     * icon rewritten for the new forum.
     */
    override fun onBindViewHolder(holder: RelatedForumsBinder.ViewHolder, item: Forum) {
        val forumNameTV = holder.itemView.findViewById<TextView>(R.id.forumNameTV)
        forumNameTV.text = item.name

        val boardIconIV = holder.itemView.findViewById<ImageView>(R.id.boardIconIV)
        boardIconIV.loadBoardIcon(item.icon)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): RelatedForumsBinder.ViewHolder {
        val root = inflater.inflate(R.layout.item_related_forums, parent, false)
        return RelatedForumsBinder.ViewHolder(root)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
