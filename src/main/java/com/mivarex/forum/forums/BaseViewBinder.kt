/*
 * Gives list binders a shared way to build a thread title with marker icons in front of it. The
 * three icon spans are created lazily and cached per binder instance, and each is sized by one
 * bounds rectangle that initBound computes once. getSpannStringOfThread requests those spans as
 * the thread's flags require and returns text with the icons laid over blank placeholder
 * characters.
 */
package com.mivarex.forum.forums

import android.content.Context
import android.graphics.Rect
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.TypedValue

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.R
import com.mivarex.forum.data.Thread
import com.mivarex.forum.utils.CenterImageSpan

import me.drakeet.multitype.ItemViewBinder

abstract class BaseViewBinder<T, VH : RecyclerView.ViewHolder> : ItemViewBinder<T, VH>() {
    /**
     * Set on the first initBound call and reused after that, so every icon keeps the size taken
     * from the first context's display metrics.
     */
    private var imageSpanBound: Rect? = null
    private var imageSpanHot: CenterImageSpan? = null
    private var imageSpanTop: CenterImageSpan? = null
    private var imageSpanDigest: CenterImageSpan? = null

    fun getImageSpanDigest(context: Context): CenterImageSpan {
        initBound(context)
        if (imageSpanDigest == null) {
            val digestIcon = context.getDrawable(R.drawable.icon_jinxuan)
            digestIcon!!.bounds = imageSpanBound!!
            imageSpanDigest = CenterImageSpan(digestIcon, -1)
        }
        return imageSpanDigest!!
    }

    fun getImageSpanHot(context: Context): CenterImageSpan {
        initBound(context)
        if (imageSpanHot == null) {
            val hotIcon = context.getDrawable(R.drawable.icon_hot)
            hotIcon!!.bounds = imageSpanBound!!
            imageSpanHot = CenterImageSpan(hotIcon, -1)
        }
        return imageSpanHot!!
    }

    fun getImageSpanTop(context: Context): CenterImageSpan {
        initBound(context)
        if (imageSpanTop == null) {
            val topIcon = context.getDrawable(R.drawable.icon_top)
            topIcon!!.bounds = imageSpanBound!!
            imageSpanTop = CenterImageSpan(topIcon, -1)
        }
        return imageSpanTop!!
    }

    /**
     * Digest only gives three spaces and then the subject, with the icon over index 0. Digest and
     * hot give five spaces and then the subject, with icons over indexes 0 and 2.
     */
    fun getSpannStringOfThread(context: Context, item: Thread, isAppendSubject : Boolean): SpannableStringBuilder {
        var text = SpannableStringBuilder()
        if (item.digest == 1) {
            text.append("  ")
            text.setSpan(
                getImageSpanDigest(context),
                0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }

        if (item.heats_status == 1) {
            text.append("  ")
            if (text.length >= 2) {
                text.setSpan(
                    getImageSpanHot(context),
                    text.length - 2, text.length - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            } else {
                text.clear()
            }
        }

        // Separates the icons from the subject; skipped when neither flag is set, so a plain
        // subject starts at index 0.
        if (text.length > 0) {
            text.append(" ")
        }

        if(isAppendSubject) {
            text.append(item.subject)
        }
        return text
    }

    fun initBound(context: Context) {
        if (imageSpanBound != null) return

        val res = context.resources
        // 16dp high and 20dp wide; at a display density of 2.0 this gives Rect(0, 0, 40, 32).
        val digestHeight  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            16f, res.displayMetrics).toInt()
        val digestWidth  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            20f, res.displayMetrics).toInt()
        imageSpanBound =  Rect(0,0,digestWidth,digestHeight)
    }
}
