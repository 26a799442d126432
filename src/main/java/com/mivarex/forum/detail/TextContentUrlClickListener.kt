package com.mivarex.forum.detail

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.blankj.utilcode.util.SpanUtils

/**
 * The click span of a text segment with an href: a tap hands the href to the binder's
 * onUrlClicked. SpanUtils applies it after the segment's colour spans, so the drawing keeps the
 * segment's own colours and underline instead of the link defaults.
 */
class TextContentUrlClickListener(
    val href: String?,
    val fontSize: Int,
    val foregroundColor: Int,
    val backgroundColor: Int,
    val isItalic: Boolean,
    val isBold: Boolean,
    val isUnderLined: Boolean,
    val binder: TextContentViewBinder,
    val span: SpanUtils,
    val vh: TextContentViewBinder.ViewHolder,
    val align: String
) : ClickableSpan() {

    override fun onClick(widget: View) {
        href?.let { binder.onUrlClicked(it) }
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = foregroundColor
        ds.bgColor = backgroundColor
        ds.isUnderlineText = isUnderLined
    }
}
