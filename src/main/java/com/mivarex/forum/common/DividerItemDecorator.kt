/*
 * Reserves a gap under each row but the last and paints the divider drawable into it.
 * getItemOffsets and onDraw use the same test, adapter position below itemCount - 1, so the gap
 * and the drawing stay in step.
 */
package com.mivarex.forum.common

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the divider below every row but the last, across the list's width inside its padding.
 */
class DividerItemDecorator(private val mDivider: Drawable) : RecyclerView.ItemDecoration() {

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // With 5 items, positions 0 to 3 get a divider and position 4 does not.
            if (parent.getChildAdapterPosition(child) >= state.itemCount - 1) continue
            // The divider starts past the bottom margin, inside the offset: bottom 200 and margin
            // 8 draw it from 208 to 208 plus its intrinsic height.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            mDivider.setBounds(left, top, right, top + mDivider.intrinsicHeight)
            mDivider.draw(canvas)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) < state.itemCount - 1) {
            outRect.set(0, 0, 0, mDivider.intrinsicHeight)
        } else {
            outRect.setEmpty()
        }
    }
}
