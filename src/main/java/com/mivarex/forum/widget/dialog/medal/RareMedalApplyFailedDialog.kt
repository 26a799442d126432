/*
 * Shows the result of a rare medal application that did not succeed. The close icon dismisses the
 * dialog, and two text views show the bean's status_text and errormsg.
 */
package com.mivarex.forum.widget.dialog.medal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mivarex.forum.R
import com.mivarex.forum.data.MedalBean
import com.mivarex.forum.widget.dialog.BaseDialog
import kotlinx.android.synthetic.main.layout_dialog_rare_medal_apply_failed.view.*

class RareMedalApplyFailedDialog : BaseDialog<MedalBean>() {

    companion object {}

    override fun onCreateDialogView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.layout_dialog_rare_medal_apply_failed, container, false)
        initView(view)
        return view
    }

    override fun tag(): String {
        return "RareMedalApplyFailedDialog"
    }

    private fun initView(view: View) {
        view.imgv_close.setOnClickListener {
            dismiss()
        }

        // Both fields are shown as given, with no fallback text when either is empty.
        view.tv_apply_result.text = mBean.status_text
        view.tv_failure_reason.text = mBean.errormsg
    }

}
