/*
 * Shows a list of image Uris as thumbnails loaded with Glide, and tapping a thumbnail removes it.
 * The owner adds or clears Uris through addThumbnails and clearThumbnails. Every change, including
 * a removal by tap, refreshes the whole list with notifyDataSetChanged, and a removal also calls
 * the listener.
 */
package com.mivarex.forum.detail

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R
import com.bumptech.glide.Glide

class ThumbnailAdapter(private val onThumbnailRemovedListener: (Unit) -> Unit) :
    RecyclerView.Adapter<ThumbnailAdapter.ViewHolder>() {


    // Reading always reports the current number of thumbnails; writes only update the stored field
    var count: Int = 0
        get() = data.size
    /**
     * Both count and getItemCount read the size of this list.
     */
    val data: MutableList<Uri> = arrayListOf()

    fun addThumbnails(url: List<Uri>) {
        // Appends in the given order and keeps duplicates.
        data.addAll(url)
        notifyDataSetChanged()
    }

    fun clearThumbnails() {
        data.clear()
        notifyDataSetChanged()
    }

    class ViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            // Uses the position captured at bind time. The full refresh rebinds every row, which
            // installs new listeners with the new positions.
            data.removeAt(position)
            notifyDataSetChanged()
            // Lets the owner react once the item is already gone.
            onThumbnailRemovedListener.invoke(Unit)
        }
        holder.itemView.also {
            Glide.with(it.context)
                .load(data[position])
                .into(it.findViewById<ImageView>(R.id.thumbnailIV))
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailAdapter.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.comment_thumbnail_item, parent, false)
        )
    }
}
