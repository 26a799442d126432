/*
 * Shows why a rare medal application did not pass by filling two text views with the status text
 * and error message from mBean. The close icon records the click for analytics and dismisses the
 * dialog. Nothing else is interactive, so this dialog holds no callback.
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
import com.mivarex.forum.widget.dialog.BaseDialog

class RareMedalNotPassDialog : BaseDialog<MedalBean>() {

    companion object {
        private const val TAG = "RareMedalApplyFailedDialog"
    }

    override fun onCreateDialogView(inflater: LayoutInflater, container: ViewGroup?): View {
        val v = inflater.inflate(R.layout.layout_dialog_rare_medal_not_pass, container, false)
        initView(v)
        return v
    }

    private fun initView(root: View) {
        root.findViewById<ImageView>(R.id.imgv_close).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            dismiss()
        }

        val bean = mBean
        val tvApplyResult = root.findViewById<TextView>(R.id.tv_apply_result)
        // Both texts come straight from the bean, with no fallback or formatting.
        tvApplyResult.text = bean.status_text

        val tvFailureReason = root.findViewById<TextView>(R.id.tv_failure_reason)
        tvFailureReason.text = bean.errormsg
    }

    override fun tag(): String {
        return TAG
    }
}
