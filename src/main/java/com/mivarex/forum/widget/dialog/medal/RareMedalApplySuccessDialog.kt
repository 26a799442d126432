/*
 * Shows a fixed layout for a successful rare medal application. The close icon dismisses the
 * dialog, and no field of the MedalBean is read, so the layout alone decides what the user sees.
 */
package com.mivarex.forum.widget.dialog.medal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mivarex.forum.R
import com.mivarex.forum.data.MedalBean
import com.mivarex.forum.widget.dialog.BaseDialog
import kotlinx.android.synthetic.main.layout_dialog_rare_medal_apply_success.view.*

class RareMedalApplySuccessDialog : BaseDialog<MedalBean>() {

    companion object {}

    override fun onCreateDialogView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.layout_dialog_rare_medal_apply_success, container, false)
        initView(view)
        return view
    }

    override fun tag(): String {
        return "RareMedalApplySuccessDialog"
    }

    private fun initView(view: View) {
        view.imgv_close.setOnClickListener {
            dismiss()
        }
    }
}
