/*
 * Binds one MedalBean to a medal-wall cell, showing its image and name. A click hands that bean to
 * the listener passed in by the creator.
 */
package com.mivarex.forum.my

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R
import com.mivarex.forum.data.MedalBean
import com.mivarex.forum.glide.loadBoardIcon

import me.drakeet.multitype.ItemViewBinder

class MedalWallBeanBinder(private val listener: (MedalBean) -> Unit) :
    ItemViewBinder<MedalBean, MedalWallBeanBinder.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.medal_wall_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: MedalBean) {
        // The ?. means a layout without medal_img or medal_name skips that field instead of
        // failing.
        holder.itemView.findViewById<ImageView>(R.id.medal_img)?.loadBoardIcon(item.medalImage)
        holder.itemView.findViewById<TextView>(R.id.medal_name)?.text = item.name
        // The listener is set again on every bind, so a recycled view always reports the item it
        // currently shows.
        holder.itemView.setOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            listener.invoke(item)
        }
    }
}
