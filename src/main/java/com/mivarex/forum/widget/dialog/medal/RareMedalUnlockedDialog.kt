/*
 * Shows an unlocked rare medal from a MedalDetailBean: its image as a circular icon, its name, its
 * condition, its total and its dateline. The close icon records the click for analytics and
 * dismisses the dialog, and there is no other control or callback.
 */
package com.mivarex.forum.widget.dialog.medal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R
import com.mivarex.forum.data.MedalDetailBean
import com.mivarex.forum.glide.loadCircleBoardIcon
import com.mivarex.forum.widget.dialog.BaseDialog

class RareMedalUnlockedDialog : BaseDialog<MedalDetailBean>() {

    companion object {
        private const val TAG = "CommonMedalUnlockedDialog"
    }

    override fun onCreateDialogView(inflater: LayoutInflater, container: ViewGroup?): View {
        val v = inflater.inflate(R.layout.layout_dialog_rare_medal_unlocked, container, false)
        initView(v)
        return v
    }

    private fun initView(root: View) {
        root.findViewById<ImageView>(R.id.imgv_close).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            dismiss()
        }

        val bean = mBean
        // Unlike the locked dialog, the image value is passed as is, with no null fallback.
        root.findViewById<ImageView>(R.id.imgv_medal).loadCircleBoardIcon(bean.image)

        val tvMedalName = root.findViewById<TextView>(R.id.tv_medal_name)
        tvMedalName.text = bean.medalName

        val tvCondition = root.findViewById<TextView>(R.id.tv_condition)
        tvCondition.text = bean.description

        val tvCountsGained = root.findViewById<TextView>(R.id.tv_counts_gained)
        // total is converted with toString() before it is assigned, so a count of 3 is shown as
        // the text "3".
        tvCountsGained.text = bean.total.toString()

        val tvTimeGained = root.findViewById<TextView>(R.id.tv_time_gained)
        // The dateline is shown exactly as the bean holds it; no date formatting happens here.
        tvTimeGained.text = bean.dateline
    }

    override fun tag(): String {
        return TAG
    }
}
