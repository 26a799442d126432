/*
 * Binds an ImageContent item in a RecyclerView list. It inflates the image row, loads the first
 * image into contentIV, and reports that image's src to the listener when the row is tapped.
 */
package com.mivarex.forum.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.forum.R
import com.mivarex.forum.data.ImageContent
import com.mivarex.forum.glide.detailLoadContentImage
import me.drakeet.multitype.ItemViewBinder

class ImageContentViewBinder(private val listener: (String) -> Unit) :
    ItemViewBinder<ImageContent, ImageContentViewBinder.ViewHolder>() {

  override fun onCreateViewHolder(
      p0: LayoutInflater,
      p1: ViewGroup
  ): ImageContentViewBinder.ViewHolder {
    val inflate = p0.inflate(R.layout.thread_content_image, p1, false)
    return ImageContentViewBinder.ViewHolder(inflate)
  }

  override fun onBindViewHolder(
      vh: ImageContentViewBinder.ViewHolder,
      content: ImageContent
  ) {
    // A null or empty value returns early, before any view or click listener is set.
    if (content.value == null || content.value.isEmpty()) return
    val src = content.value[0].attrs?.src ?: ""
    val width = content.value[0].attrs?.width ?: 0
    val height = content.value[0].attrs?.height ?: 0
    // Both dimensions must be positive to use the sized load; e.g. width 640 with height 0 falls
    // back to the unsized one.
    if (width > 0 && height > 0) {
      vh.itemView.findViewById<ImageView>(R.id.contentIV).detailLoadContentImage(src, width, height)
    } else {
      vh.itemView.findViewById<ImageView>(R.id.contentIV).detailLoadContentImage(src)
    }
    // Tapping reports the same src that was loaded, including the fallback used when attrs or src
    // is missing.
    vh.itemView.setOnClickListener {
      listener.invoke(src)
    }
  }

  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
