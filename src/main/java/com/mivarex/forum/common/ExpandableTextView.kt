package com.mivarex.forum.common

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mivarex.forum.R

/**
 * A text shown to MAX_COLLAPSED_LINES lines, with a toggle below it to show it all or fold it
 * again when it is longer. Links in the text open without a tap on them also counting as a tap
 * on tv.
 */
class ExpandableTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val tv = TextViewWorkWithHref(context)
    private val toggle = TextView(context)
    private var expanded = false
    private var relayout = true

    var text: CharSequence?
        get() = tv.text
        set(value) {
            tv.text = value
            expanded = false
            relayout = true
            requestLayout()
        }

    init {
        orientation = VERTICAL
        tv.movementMethod = TextViewWorkWithHref.CompatibleLinkMovementMethod.get()
        addView(tv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        toggle.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        addView(toggle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        toggle.setOnClickListener {
            expanded = !expanded
            relayout = true
            requestLayout()
        }
    }

    /**
     * After a new text or a toggle, measures the whole text once to learn whether it needs folding.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!relayout) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        relayout = false
        toggle.visibility = GONE
        tv.maxLines = Int.MAX_VALUE
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (tv.lineCount <= MAX_COLLAPSED_LINES) return
        toggle.visibility = VISIBLE
        toggle.setText(if (expanded) R.string.expandable_text_collapse else R.string.expandable_text_expand)
        if (!expanded) tv.maxLines = MAX_COLLAPSED_LINES
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    companion object {
        const val MAX_COLLAPSED_LINES = 6
    }
}
