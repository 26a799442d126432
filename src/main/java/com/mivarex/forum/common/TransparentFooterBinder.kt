/*
 * Binds Footer items into a MultiType RecyclerView list. onCreateViewHolder inflates the
 * transparent_footer layout into a new ViewHolder. onBindViewHolder then hands each Footer to that
 * holder, which copies the footer's hint into its hintTV text view.
 */
package com.mivarex.forum.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.R
import com.mivarex.forum.data.Footer

import me.drakeet.multitype.ItemViewBinder

class TransparentFooterBinder : ItemViewBinder<Footer, TransparentFooterBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: Footer) {
        holder.bindFooter(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot stays false because the RecyclerView attaches the returned item view
        // itself.
        val view = inflater.inflate(R.layout.transparent_footer, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * hintTV is looked up on every bind instead of being cached in the holder.
         */
        fun bindFooter(footer: Footer) {
            (itemView.findViewById<TextView>(R.id.hintTV)).text = footer.hint
        }
    }
}
