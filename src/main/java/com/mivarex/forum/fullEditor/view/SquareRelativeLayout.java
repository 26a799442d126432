/*
 * A RelativeLayout that is always measured as a square whose side equals the width offered by its
 * parent, whatever height it is given.
 */
package com.mivarex.forum.fullEditor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 说明: 宽度决定高度的正方形布局容器
 */
public class SquareRelativeLayout extends RelativeLayout {
    public SquareRelativeLayout(Context context) {
        this(context, null);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // The width size becomes an EXACTLY spec for both sides; for example, a spec of at most
        // 300 px yields a 300 by 300 layout even under AT_MOST.
        int newHeightSpec = View.MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(newHeightSpec, newHeightSpec);
    }
}
