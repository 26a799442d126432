/*
 * Shows a video content item in a list by inflating a row that holds a WebView and, on each bind,
 * loading the address from the item's first value entry with JavaScript turned on. The multitype
 * list adapter drives row creation and binding.
 */
package com.mivarex.forum.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.R
import com.mivarex.forum.data.YoukuVideoContent
import com.tencent.smtt.sdk.WebView

import me.drakeet.multitype.ItemViewBinder

class YoukuVideoContentViewBinder : ItemViewBinder<YoukuVideoContent, YoukuVideoContentViewBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, it: YoukuVideoContent) {
        // Stays empty unless value is a non-empty list whose first entry has a non-null attrs.src;
        // entries after the first are ignored.
        var url = ""
        it.value?.run {
            if (isNotEmpty()) {
                val content = (get(0))
                url = content.attrs?.src ?: ""
            }
        }
        holder.itemView.findViewById<WebView>(R.id.contentWV).run {
            val webSettings = settings
            //允许使用js
            webSettings.javaScriptEnabled = true
        }
        holder.itemView.findViewById<WebView>(R.id.contentWV).loadUrl(url)
    }

    class ViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.thread_content_youkuvideo, parent, false)
        return ViewHolder(view)
    }
}
