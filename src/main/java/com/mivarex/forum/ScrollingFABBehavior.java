/*
 * Slides a floating action button down out of view while content scrolls with a positive consumed
 * delta, and slides it back when the delta is negative. When a nested scroll stops, it posts a
 * reset that shows the button again one second later. The Handler is shared by the stop and start
 * callbacks, so a scroll that starts again can drop that pending reset.
 */
package com.mivarex.forum;

import android.content.Context;
import android.os.Handler;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.core.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ScrollingFABBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {


    /**
     * Created on the first scroll stop and null until then, which is why onStartNestedScroll
     * checks it before use.
     */
    Handler mHandler;

    public ScrollingFABBehavior(Context context, AttributeSet attrs) {

    }

    @Override
    public void onStopNestedScroll(final CoordinatorLayout coordinatorLayout, final FloatingActionButton child, final View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.postDelayed(new Runnable() {
            public void run() {
                child.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
                Log.d("FabAnim", "startHandler()");
            }
        }, 1000);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, final FloatingActionButton child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        if (dyConsumed > 0) {
            Log.d("Scrolling", "Up");
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int fabBottomMargin = layoutParams.bottomMargin;
            // Example: a button 56 px high with a 16 px bottom margin moves down 72 px, fully
            // below its resting place.
            child.animate().translationY(child.getHeight() + fabBottomMargin)
                    .setInterpolator(new LinearInterpolator()).start();
        } else if (dyConsumed < 0) {
            Log.d("Scrolling", "down");
            child.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
        }

    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final FloatingActionButton child,
                                       final View directTargetChild, final View target, final int nestedScrollAxes) {
        if (mHandler != null) {
            // Removes this handler's pending messages with what code 0, which includes the delayed
            // reset runnable posted by onStopNestedScroll.
            mHandler.removeMessages(0);
            Log.d("Scrolling", "stopHandler()");

        }
        // Only purely vertical nested scrolls are accepted, because an axes value that combines
        // both axes fails this equality check.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }
}
