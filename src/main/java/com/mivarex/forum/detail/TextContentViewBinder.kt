/*
 * Renders one text paragraph into one TextView. Each run of paragraph.value is appended to a
 * single SpanUtils builder and styled, and the built text is assigned once at the end. Every run
 * starts from fixed defaults (#333333 text, white background, 16dp, no bold, italic or underline),
 * which its attrs may override one by one. A run with a non-blank href also gets a click span and
 * turns on link movement for the view. The paragraph's align value is applied to every run.
 */
package com.mivarex.forum.detail

import android.graphics.Color
import android.text.Layout
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.forum.R
import com.mivarex.forum.data.TextContent
import com.blankj.utilcode.util.SpanUtils
import me.drakeet.multitype.ItemViewBinder

class TextContentViewBinder(
    val onUrlClicked: (String) -> Unit
) : ItemViewBinder<TextContent, TextContentViewBinder.ViewHolder>() {


    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {

        return ViewHolder(inflater.inflate(R.layout.thread_content_text, parent, false))

    }

    override fun onBindViewHolder(vh: ViewHolder, paragraph: TextContent) {

        val align = paragraph.align ?: "left"

        val span = SpanUtils()

        val textV = vh.itemView.findViewById<TextView>(R.id.contentTV)
        // Holders are reused, so link handling is cleared here and turned back on only when a run
        // in this paragraph has an href.
        textV.movementMethod = null

        paragraph.value?.forEach { content ->

            content.text?.run {
                // SpanUtils styles the most recently appended text, so the setters later in this
                // iteration act on this run.
                span.append(this)
            }

            var foregroundColor = Color.parseColor("#333333")
            var backgroundColor = Color.parseColor("#ffffff")
            var fontSize = 16
            var isBold = false
            var isItalic = false
            var isUnderLined = false

            content.attrs?.apply {
                if (appsize != null) {
                    fontSize = appsize
                }

                if (color != null) {
                    try {
                        // If Color.parseColor rejects the colour string, the error is only logged
                        // and the run keeps the default colour.
                        foregroundColor = Color.parseColor(color)

                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }

                if (bgcolor != null) {
                    try {
                        backgroundColor = Color.parseColor(bgcolor)
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }

                if (i != null) {
                    isItalic = i
                }

                if (strong != null) {
                    isBold = strong
                }

                if (u != null) {
                    isUnderLined = u
                }

                if (!href.isNullOrBlank()) {
                    // The listener gets the style values already resolved for this run, together
                    // with the builder, the holder and the alignment.
                    span.setClickSpan(TextContentUrlClickListener(
                        href,
                        fontSize,
                        foregroundColor,
                        backgroundColor,
                        isItalic,
                        isBold,
                        isUnderLined,
                        this@TextContentViewBinder,
                        span,
                        vh,
                        align
                    ))

                    textV.movementMethod = LinkMovementMethod.getInstance()
                }
            }

            span.setForegroundColor(foregroundColor)
            span.setBackgroundColor(backgroundColor)
            // The true flag makes the size dp, so the default 16 means 16dp.
            span.setFontSize(fontSize, true)
            if (isItalic) {
                span.setItalic()
            }
            if (isBold) {
                span.setBold()
            }

            if (isUnderLined) {
                span.setUnderline()
            }

            // Alignment comes from the paragraph, not the run. "right" maps to ALIGN_OPPOSITE, and
            // any unknown value falls back to ALIGN_NORMAL like "left".
            when (align) {
                "left" -> span.setHorizontalAlign(Layout.Alignment.ALIGN_NORMAL)
                "center" -> span.setHorizontalAlign(Layout.Alignment.ALIGN_CENTER)
                "right" -> span.setHorizontalAlign(Layout.Alignment.ALIGN_OPPOSITE)

                else -> span.setHorizontalAlign(Layout.Alignment.ALIGN_NORMAL)
            }


        }


        // create() applies the last run's pending styles and returns the whole styled text.
        textV.text = span.create()

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
