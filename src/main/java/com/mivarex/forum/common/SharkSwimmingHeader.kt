/*
 * Renders a pull-to-refresh header for the SmartRefresh layout that plays a looping frame
 * animation while refreshing. initView builds the animation from 34 drawables named shark_0 to
 * shark_33, each shown for 83 ms, and places it in a centered ImageView. onStartAnimator records
 * the start time and restarts the animation in looping mode. onFinish switches it to one-shot so
 * the current pass ends, and returns a delay derived from the elapsed time.
 */
package com.mivarex.forum.common

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.scwang.smartrefresh.layout.api.RefreshHeader
import com.scwang.smartrefresh.layout.api.RefreshKernel
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.constant.SpinnerStyle

class SharkSwimmingHeader : LinearLayout, RefreshHeader {

    val TAG = "SharkSwimmingHeader"
    /**
     * The field starts at Long.MAX_VALUE, so an onFinish that arrives before any onStartAnimator
     * computes a negative cost and falls back to the full 1411.
     */
    var mRefreshStart: Long = Long.MAX_VALUE
    lateinit var mAnimationDrawable: AnimationDrawable

    lateinit var mAnimationView: ImageView

    constructor(context: Context) : super(context) {
        this.initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.initView(context)
    }

    private fun initView(context: Context) {
        gravity = Gravity.CENTER
        mAnimationDrawable = AnimationDrawable()
        for(i in 0..33) {
            // getIdentifier returns 0 when no drawable has that name, so the loop expects all 34
            // names to exist.
            val resId = resources.getIdentifier("shark_${i}", "drawable", context.packageName)
            val drawable = resources.getDrawable(resId)
            mAnimationDrawable.addFrame(drawable, 83)
        }

        mAnimationView = ImageView(context)
        mAnimationView.setImageDrawable(mAnimationDrawable)
        addView(mAnimationView)
    }

    override fun getSpinnerStyle(): SpinnerStyle {
        // Translate makes the header move along with the content as it is pulled.
        return SpinnerStyle.Translate
    }

    override fun getView(): View {
        return this
    }

    override fun setPrimaryColors(vararg colors: Int) {
    }

    override fun onInitialized(kernel: RefreshKernel, height: Int, extendHeight: Int) {
    }

    override fun onMoving(isDragging: Boolean, percent: Float, offset: Int, height: Int, maxDragHeight: Int) {
    }

    override fun onReleased(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {
    }

    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, extendHeight: Int) {
        Log.d(TAG, "onStartAnimator")
        mRefreshStart = System.currentTimeMillis()
        // start only acts when the drawable is not already running, so stopping first makes a new
        // refresh restart the animation even if a previous pass is still playing.
        mAnimationDrawable.stop()
        mAnimationDrawable.setOneShot(false)
        mAnimationDrawable.start()
    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        Log.d(TAG, "onFinish")
        mAnimationDrawable.setOneShot(true)
        // The return value is the delay in milliseconds before the header closes. For example, a
        // refresh started 400 ms ago returns 1411 − 400 = 1011, so the time from start to close
        // stays about 1411 ms.
        val cost = System.currentTimeMillis() - mRefreshStart
        if (cost > 0) {
            return 1411 - cost.toInt()
        } else {
            return 1411
        }
    }

    override fun isSupportHorizontalDrag(): Boolean {
        return false
    }

    override fun onHorizontalDrag(percentX: Float, offsetX: Int, offsetMax: Int) {
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
    }
}
