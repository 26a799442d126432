/*
 * Displays a medal's image, name, description and event text from the bean in a dialog, loading
 * the image with the circular board-icon loader. The close icon records the click through the
 * analytics helper and then dismisses the dialog; nothing is returned to the caller.
 */
package com.mivarex.forum.widget.dialog.medal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R
import com.mivarex.forum.data.MedalBean
import com.mivarex.forum.glide.loadCircleBoardIcon
import com.mivarex.forum.widget.dialog.BaseDialog

class CommonMedalLockedDialog : BaseDialog<MedalBean>() {
    override fun tag(): String = TAG

    override fun onCreateDialogView(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): View {
        val view = inflater.inflate(R.layout.layout_dialog_common_medal_locked, container, false)
        initView(view)
        return view
    }

    private fun initView(view: View) {
        // The click is tracked before dismiss, in the same order the buttons of the text edit
        // dialog use.
        view.findViewById<ImageView>(R.id.imgv_close).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            dismiss()
        }
        val imageView = view.findViewById<ImageView>(R.id.imgv_medal)
        imageView.loadCircleBoardIcon(mBean.medalImage)
        view.findViewById<TextView>(R.id.tv_medal_name).text = mBean.name
        view.findViewById<TextView>(R.id.tv_condition).text = mBean.description
        view.findViewById<TextView>(R.id.tv_count_per_day).text = mBean.event_text
    }

    companion object {
        private const val TAG = "CommonMedalLockedDialog"
    }
}
