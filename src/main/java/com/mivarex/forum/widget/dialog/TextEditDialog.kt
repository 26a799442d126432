/*
 * Shows a single-field text editing dialog built from the bean's title, hint, starting text, type
 * and length limits, and hands the edited text to a listener. The bean's type decides two things:
 * how the input is set up when the view is built, and which check runs when the positive button is
 * pressed. Types 0 and 1 get a live character counter that disables confirming past maxLength.
 * Types 2 and 3 get numeric input plus a mobile or QQ format check. A failed check shows a toast
 * and keeps the dialog open; otherwise the dialog closes and the listener gets the trimmed text
 * only when it differs from the starting text.
 */
package com.mivarex.forum.widget.dialog

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R
import com.mivarex.forum.utils.RegexUtil
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils

class TextEditDialog : BaseDialog<TextEditBean>() {
    override fun tag(): String = "TextEditDialog"

    /**
     * Set by the caller; it is called at most once per confirm, and skipped when it is null or the
     * text is unchanged.
     */
    var mListener: OnConfirmedListener? = null

    interface OnConfirmedListener {
        fun onConfirmed(textEdited: String)
    }

    override fun onCreateDialogView(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): View {
        val view = inflater.inflate(R.layout.layout_dialog_text_edit, container, false)
        initView(view)
        return view
    }

    private fun initView(view: View) {
        view.findViewById<TextView>(R.id.tv_title).text = mBean.title

        val editText = view.findViewById<EditText>(R.id.et_input)

        editText.hint = mBean.hint
        // For types 0 and 1 the watcher is attached here, before the starting text is set below,
        // so setText fires afterTextChanged and the counter and button state match the starting
        // text.
        when (mBean.type) {
            // 类型 0 和 1：etInput 添加长度变化
            0, 1 -> addTextChangedListener(view)
            //移动电话号码 QQ号
            2, 3 -> editText.inputType = InputType.TYPE_CLASS_NUMBER
            //其他不做限制
            else -> editText.inputType = InputType.TYPE_CLASS_TEXT
        }

        if (mBean.text.isNotEmpty()) {
            editText.setText(mBean.text)
            // set the cursor at the last of etInput's text
            editText.setSelection(editText.text.length)
        }

        view.findViewById<Button>(R.id.btn_negative).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            dismiss()
        }

        // Type 4 only relabels the confirm button; it takes the else branch above for plain text
        // and has no check in the click handler.
        if (mBean.type == 4){
            view.findViewById<Button>(R.id.btn_positive).text = StringUtils.getString(R.string.dialog_save)
        }

        view.findViewById<Button>(R.id.btn_positive).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            // Trimming keeps leading and trailing spaces out of the length checks and the change
            // comparison, e.g. "  ab " is checked and reported as "ab".
            val textEdited = editText.text.toString().trim()
            when (mBean.type) {
                0 -> {
                    // A minLength of -1 turns the lower bound off; with minLength 2, input "a"
                    // shows the toast and the dialog stays open.
                    if (mBean.minLength != -1 && textEdited.length < mBean.minLength) {
                        ToastUtils.showShort(R.string.nickname_length_downlimit)
                        return@setOnClickListener
                    }
                    if (!RegexUtil.isNoSpecialChar(textEdited)) {
                        ToastUtils.showShort(StringUtils.getString(R.string.wrong_format, mBean.hint))
                        return@setOnClickListener
                    }
                }
                //不能输入特殊字符
                1 -> {
                    if (!RegexUtil.isNoSpecialChar(textEdited)) {
                        ToastUtils.showShort(StringUtils.getString(R.string.wrong_format, mBean.hint))
                        return@setOnClickListener
                    }
                }
                //QQ号码格式比对
                3 -> {
                    if (!RegexUtil.isValidQQ(textEdited)) {
                        ToastUtils.showShort(StringUtils.getString(R.string.wrong_format, mBean.hint))
                        return@setOnClickListener
                    }
                }
                //移动电话号码格式比对
                2 -> {
                    if (!RegexUtil.isValidMobile(textEdited)) {
                        ToastUtils.showShort(StringUtils.getString(R.string.wrong_format, mBean.hint))
                        return@setOnClickListener
                    }
                }
            }
            // Reached only when the type's check passes or the type has none; the dialog is
            // dismissed before the listener runs.
            dismiss()
            // if text not changed, don't call onConfirmed method
            if (textEdited == mBean.text) {
                Log.i("TextEditDialog", "onConfirm: text not changed!")
            } else {
                mListener?.onConfirmed(textEdited)
            }
        }
    }

    /**
     * Switches the input to plain text, shows the counter tip, and on every edit keeps the tip,
     * the edit container's activated state and the confirm button in step with the length.
     */
    private fun addTextChangedListener(view: View) {
        val editText = view.findViewById<EditText>(R.id.et_input)
        editText.inputType = InputType.TYPE_CLASS_TEXT
        view.findViewById<TextView>(R.id.tv_char_limit_tip).visibility = View.VISIBLE
        view.findViewById<EditText>(R.id.et_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

            override fun afterTextChanged(s: Editable) {
                view.findViewById<TextView>(R.id.tv_char_limit_tip).text = StringUtils.getString(R.string.max_limit_chars, s.length, mBean.maxLength)
                // With maxLength 20, a 21-character text makes overLimit true, marks tip and
                // container activated and disables confirm; deleting one character enables it
                // again. Typing past the limit is allowed, only confirming is blocked.
                val overLimit = s.length > mBean.maxLength
                view.findViewById<TextView>(R.id.tv_char_limit_tip).isActivated = overLimit
                view.findViewById<LinearLayout>(R.id.vg_edit_text).isActivated = overLimit
                view.findViewById<Button>(R.id.btn_positive).isEnabled = !overLimit
            }
        })
    }

    companion object
}
