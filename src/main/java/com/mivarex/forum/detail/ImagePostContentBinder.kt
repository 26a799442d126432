/*
 * Renders a PostContent item as an image row in a MultiType list. onCreateViewHolder inflates
 * item_image_post_content without attaching it to parent. onBindViewHolder then uses Glide to load
 * item.attrs?.src into that row's imageIV.
 */
package com.mivarex.forum.detail

import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.mivarex.forum.R
import com.mivarex.forum.data.PostContent
import com.bumptech.glide.Glide

import me.drakeet.multitype.ItemViewBinder

class ImagePostContentBinder : ItemViewBinder<PostContent, ImagePostContentBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: PostContent) {
        holder.itemView.run {
            // When attrs is null, null is passed to load. The ImageView is looked up again on
            // every bind.
            Glide.with(context)
                .load(item.attrs?.src)
                .into(findViewById<ImageView>(R.id.imageIV))
        }
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        val root = inflater.inflate(R.layout.item_image_post_content, parent, false)
        return ViewHolder(root)
    }

    class ViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview)
}
