/*
 * Appends one PostContent's text to a caller-owned SpanUtils builder and styles it from its attrs:
 * size, text and background color, italic, bold, underline and link. Each absent attribute, or
 * color string that cannot be parsed, leaves a default in place. After styling, a click span is
 * added that calls onClickAction, if one is given. Another click span passes the href to
 * onUrlClicked when the href is not blank.
 */
package com.mivarex.forum.detail

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.annotation.ColorRes
import com.mivarex.forum.R
import com.mivarex.forum.data.PostContent
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SpanUtils
import kotlin.jvm.JvmStatic

object CommentParser {

    @JvmStatic
    fun parse(
        span: SpanUtils,
        c: PostContent,
        onClickAction: (() -> Unit)?,
        onUrlClicked: ((String) -> Unit),
        @ColorRes hrefColor: Int = R.color.colorPrimary
    ) {
        // Text is appended first, because SpanUtils applies the style setters that follow to the
        // most recently appended segment.
        c.text?.let {
                span.append(it)
        }
        // attr related
        var fontSize = 14
        // These fallback colors stay in effect when attrs give no color or Color.parseColor
        // rejects the string.
        var fontColor = Color.parseColor("#80000000")
        var bgColor = Color.parseColor("#ffffff")
        var italic = false
        var bold = false
        var underline = false
        // An empty string means no link; the isBlank check below also skips whitespace-only hrefs.
        var href: String = ""
        c.attrs?.let {
            it.appsize?.let {
                fontSize = it
            }
            it.color?.let {
                // A malformed color only prints its stack trace and keeps the default, so one bad
                // attribute does not stop the rest of the styling.
                try {
                    fontColor = Color.parseColor(it)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
            it.bgcolor?.let {
                try {
                    bgColor = Color.parseColor(it)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
            it.i?.let {
                italic = it
            }
            it.strong?.let {
                bold = it
            }
            it.u?.let {
                underline = it
            }
            it.href?.let {
                href = it
            }
        }

        // The true flag means dp units, so the default 14 becomes 14dp scaled by screen density.
        span.setFontSize(fontSize, true)
        span.setForegroundColor(fontColor)
        span.setBackgroundColor(bgColor)
        if (italic) span.setItalic()
        if (bold) span.setBold()
        if (underline) {
            span.setUnderline()
        }

        // The action span paints its text in body_text color and underlines it only when the attrs
        // asked for underline.
        onClickAction?.let {
            span.setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onClickAction.invoke()
                }

                override fun updateDrawState(ds: TextPaint?) {
                    ds?.let {
                        it.color = ColorUtils.getColor(R.color.body_text)
                        it.isUnderlineText = underline
                    }
                }
            })
        }

        // This span is set after the action span, so with a non-blank href the link click is the
        // later call on this segment.
        if (!href.isBlank()) {
            span.setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View?) {
                    onUrlClicked.invoke(href)
                }

                override fun updateDrawState(ds: TextPaint?) {
                    ds?.let {
                        // Link text uses the caller's hrefColor, which defaults to colorPrimary,
                        // and is always underlined.
                        it.color = ColorUtils.getColor(hrefColor)
                        it.isUnderlineText = true
                    }
                }
            })
        }
    }
}
