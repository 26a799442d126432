/*
 * Provides a bottom navigation bar, inflated from layout_navi, with four tab groups and a
 * create-thread entry. Taps reach onClick. For a tab, it marks that tab's children as selected and
 * the other tabs' children as not selected, then passes the tab index 0 to 3 to
 * mOnItemClickListener. The create-thread entry reports -1 and leaves the selection unchanged.
 * selectItem takes the same path by simulating a click, and getView hands out the tab group for an
 * index.
 */
package com.mivarex.forum.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.annotation.IntRange

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R

class NaviLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), View.OnClickListener {
    /**
     * Filled on first use in selectView with the four tab ids; the create-thread id is never
     * added, so it never takes a selected state.
     */
    private val mVgIds = arrayListOf<Int>()

    /**
     * Receives 0 to 3 for tabs and -1 for the create-thread entry; nothing is notified while it is
     * null.
     */
    var mOnItemClickListener: ((idx: Int) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_navi, this, true)
    }

    private fun selectView(idSelected: Int) {
        if (mVgIds.isEmpty()) {
            mVgIds.add(R.id.vg_home)
            mVgIds.add(R.id.vg_bbs)
            mVgIds.add(R.id.vg_msg)
            mVgIds.add(R.id.vg_profile)
        }

        mVgIds.forEach()
        {
            val vg = findViewById<ViewGroup>(it)
            vg?.run {
                // The group's direct children get the selected state; the group itself is left as
                // it is.
                val selected = it == idSelected
                (0 until childCount).forEach() {
                    getChildAt(it).isSelected = selected
                }
            }
        }
    }

    /**
     * Returns null for indexes outside 0 to 3.
     */
    fun getView(@IntRange(from = 0L, to = 3L) position: Int): View? {
        when(position) {

            0 -> {
                return findViewById<LinearLayout>(R.id.vg_home)
            }

            1 -> {
                return findViewById<LinearLayout>(R.id.vg_bbs)
            }

            2 -> {
                return findViewById<LinearLayout>(R.id.vg_msg)
            }

            3 -> {
                return findViewById<LinearLayout>(R.id.vg_profile)
            }

            else -> {
                return null
            }
        }
    }

    /**
     * Every click is reported to the tracking helper first. Tapping a tab that is already selected
     * repeats the same steps, so the listener is called again.
     */
    override fun onClick(v: View?) {
        BsAutoTrackHelper.trackViewOnClick(v)
        v?.run {
            when(id) {

                R.id.vg_home -> {
                    selectView(R.id.vg_home)
                    mOnItemClickListener?.invoke(0)
                }

                R.id.vg_bbs -> {
                    selectView(R.id.vg_bbs)
                    mOnItemClickListener?.invoke(1)
                }

                R.id.vg_create_thread -> {
                    mOnItemClickListener?.invoke(-1)
                }

                R.id.vg_msg -> {
                    selectView(R.id.vg_msg)
                    mOnItemClickListener?.invoke(2)
                }

                R.id.vg_profile -> {
                    selectView(R.id.vg_profile)
                    mOnItemClickListener?.invoke(3)
                }
                else -> {}
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // These lookups succeed because init has already inflated layout_navi into this view; this
        // is the only place where click listeners are attached.
        val home = findViewById<LinearLayout>(R.id.vg_home)
        home.setOnClickListener(this)

        val bbs = findViewById<LinearLayout>(R.id.vg_bbs)
        bbs.setOnClickListener(this)

        val vgAdd = findViewById<LinearLayout>(R.id.vg_create_thread)
        vgAdd.setOnClickListener(this)

        val vgMsg = findViewById<LinearLayout>(R.id.vg_msg)
        vgMsg.setOnClickListener(this)

        val okhttp = findViewById<LinearLayout>(R.id.vg_profile)
        okhttp.setOnClickListener(this)
    }

    /**
     * Uses performClick, so a selection made in code also records a tracked click and calls
     * mOnItemClickListener; indexes outside 0 to 3 do nothing.
     */
    fun selectItem(@IntRange(from = 0L, to = 3L) position: Int) {
        when(position) {

            0 -> {
                findViewById<LinearLayout>(R.id.vg_home).performClick()
            }

            1 -> {
                findViewById<LinearLayout>(R.id.vg_bbs).performClick()
            }

            2 -> {
                findViewById<LinearLayout>(R.id.vg_msg).performClick()
            }

            3 -> {
                findViewById<LinearLayout>(R.id.vg_profile).performClick()
            }
        }
    }
}
