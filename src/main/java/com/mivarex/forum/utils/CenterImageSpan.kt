/*
 * ImageSpan whose draw shifts the drawable vertically by its alignment, and by default centres it
 * on the text line; save and restore keep the translate from reaching later spans.
 */
package com.mivarex.forum.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan

class CenterImageSpan : ImageSpan {
    constructor(d: Drawable?, verticalAlignment: Int) : super(d, verticalAlignment)


    override fun draw(
        canvas: Canvas?,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint?
    ) {
        canvas?.apply {
            // Without a paint there are no font metrics, so nothing is drawn.
            paint ?: return
            val b = drawable
            save()
            // Any alignment other than bottom or baseline centres: with y 50, ascent -20 and
            // descent 5 the middle is (50+50+5-20)/2 = 42, so bounds.bottom 30 gives 42-15 = 27.
            val transy: Float = when (mVerticalAlignment) {
                DynamicDrawableSpan.ALIGN_BOTTOM -> (bottom - b.bounds.bottom).toFloat()
                DynamicDrawableSpan.ALIGN_BASELINE -> (bottom - b.bounds.bottom - paint.getFontMetricsInt().descent).toFloat()
                else -> {
                    // centre the drawable on the middle of the text line
                    val fm = paint.getFontMetricsInt()
                    (((y + y + fm.descent + fm.ascent) / 2) - b.bounds.bottom / 2).toFloat()
                }
            }
            translate(x, transy)
            b.draw(this)
            restore()
        }

    }
}
