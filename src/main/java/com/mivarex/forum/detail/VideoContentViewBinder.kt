/*
 * Renders a video item by building a small HTML page around a video element and loading it into
 * the item's WebView. The element uses the poster and source attributes of the first tag. With
 * poster P and source S, the body becomes <video style="width:100%" poster="P"><source
 * src="S"></video>.
 */
package com.mivarex.forum.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.R
import com.mivarex.forum.data.VideoContent

import kotlinx.android.synthetic.main.thread_content_video.view.*

import me.drakeet.multitype.ItemViewBinder

class VideoContentViewBinder: ItemViewBinder<VideoContent, VideoContentViewBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: VideoContent) {
        // A null or empty tag list loads nothing, so the WebView is left as it was; tags after the
        // first are ignored.
        item.value?.let { tags ->
            if (tags.isNotEmpty()) {

                var html = "<!DOCTYPE html><html><head lang=\"en\"><meta charset=\"UTF-8\"><meta name=\"viewport\"content=\"width=device-width, maximum-scale=1, minimum-scale=1, user-scale=1\"></head><body><video style=\"width:100%\""
                // When the first tag has no attrs, the video tag is simply closed with no poster
                // or source.
                tags[0].attrs?.let {
                    // quotes are escaped so the values cannot leave their attribute
                    val poster = it.poster
                    if (poster != null) {
                        // For example, a poster value a"b is written as a&quot;b.
                        html = "${html} poster=\"${poster.replace("\"", "&quot;")}\""
                    }
                    html = "${html}>"
                    val src = it.src
                    if (src != null) {
                        html = "${html}<source src=\"${src.replace("\"", "&quot;")}\">"
                    }
                } ?: run { html = "${html}>" }
                html = "${html}</video></body></html>"
                // With a null base URL the page gets about:blank as its base, so a relative src or
                // poster does not resolve against any site.
                holder.itemView.contentWV.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.thread_content_video, parent, false))
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}
