/*
 * Shows a notice that a rare medal application is in progress. The confirm button dismisses the
 * dialog, and the description is built from the medal's name.
 */
package com.mivarex.forum.widget.dialog.medal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mivarex.forum.R
import com.mivarex.forum.data.MedalBean
import com.mivarex.forum.widget.dialog.BaseDialog
import com.blankj.utilcode.util.StringUtils
import kotlinx.android.synthetic.main.layout_dialog_rare_medal_applying.view.*

class RareMedalApplyingDialog : BaseDialog<MedalBean>() {

    companion object {}

    override fun onCreateDialogView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.layout_dialog_rare_medal_applying, container, false)
        initView(view)
        return view
    }

    override fun tag(): String {
        return "RareMedalApplyingDialog"
    }

    private fun initView(view: View) {
        view.btn_sure.setOnClickListener {
            dismiss()
        }

        // getString fills the medal_applying_tip resource with mBean.name as its format argument,
        // so that string needs a matching placeholder.
        view.tv_desc.text = StringUtils.getString(R.string.medal_applying_tip, mBean.name)
    }
}
