/*
 * Binds Footer items in a MultiType RecyclerView list. onCreateViewHolder inflates the post_footer
 * layout once for each holder, and each bind copies the footer's hint into the holder's hintTV.
 */
package com.mivarex.forum.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.forum.R
import com.mivarex.forum.data.Footer
import kotlinx.android.synthetic.main.post_footer.view.*
import me.drakeet.multitype.ItemViewBinder

class FooterBinder : ItemViewBinder<Footer, FooterBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: Footer) {
        holder.bindFooter(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        val root = inflater.inflate(R.layout.post_footer, parent, false)
        return ViewHolder(root)
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindFooter(footer : Footer) {
            itemView.hintTV.text = footer.hint
        }

    }
}
