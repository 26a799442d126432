/*
 * Shows an AlertDialog whose content is the custom dialog_bottom layout, stretched to full width,
 * wrapped in height and pinned to the bottom of the screen with its own window animation. Title,
 * message and buttons given through the usual AlertDialog setters go to views in that layout
 * rather than to the built-in ones. The init block fills in the view references that every setter
 * writes to.
 */
package com.mivarex.forum.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R

@SuppressLint("InflateParams")
class BottomDialog(context: Context) : AlertDialog(context) {
    private lateinit var mTitleView: TextView
    private lateinit var mMessageView: TextView
    private lateinit var mPositiveButtonView: Button
    private lateinit var mNegativeButtonView: Button
    private lateinit var mNeutralButtonView: Button

    init {
        window!!.run {
            // The title feature is removed before the view is set, since window features must be
            // requested before content is added.
            this.requestFeature(Window.FEATURE_NO_TITLE)
            val v = LayoutInflater.from(context).inflate(R.layout.dialog_bottom, null)
            this@BottomDialog.setView(v)
            mTitleView = v.findViewById(R.id.title)
            mMessageView = v.findViewById(R.id.message)
            mPositiveButtonView = v.findViewById(R.id.button1)
            mNegativeButtonView = v.findViewById(R.id.button2)
            mNeutralButtonView = v.findViewById(R.id.button3)
            // Zero decor padding and a transparent window background let the inflated layout reach
            // the screen edges and supply the visible background.
            this.decorView.setPadding(0, 0, 0, 0)
            val attributes = this.attributes
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes.windowAnimations = R.style.BottomDialog
            attributes.gravity = Gravity.BOTTOM
            this.attributes = attributes
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    /**
     * Shows the button and routes clicks to the listener, passing this dialog and the button
     * constant. The handler never dismisses the dialog, so a listener that wants it closed must
     * close it itself.
     */
    private fun setButtonInner(btn: Button, whichButton: Int, text: CharSequence?, listener: DialogInterface.OnClickListener?) {
        btn.visibility = View.VISIBLE
        btn.text = text
        btn.setOnClickListener(View.OnClickListener { v ->
            BsAutoTrackHelper.trackViewOnClick(v)
            listener?.onClick(this@BottomDialog, whichButton)
        })
    }

    /**
     * Button constants other than positive, negative and neutral are ignored.
     */
    override fun setButton(whichButton: Int, text: CharSequence?, listener: DialogInterface.OnClickListener?) {
        when(whichButton) {
            DialogInterface.BUTTON_POSITIVE -> {
                setButtonInner(mPositiveButtonView, whichButton, text, listener)
            }

            DialogInterface.BUTTON_NEGATIVE -> {
                setButtonInner(mNegativeButtonView, whichButton, text, listener)
            }

            DialogInterface.BUTTON_NEUTRAL -> {
                setButtonInner(mNeutralButtonView, whichButton, text, listener)
            }
        }
    }

    override fun setMessage(message: CharSequence?) {
        mMessageView.text = message
    }

    override fun setTitle(titleId: Int) {
        setTitle(context.getString(titleId))
    }

    override fun setTitle(title: CharSequence?) {
        mTitleView.text = title
    }
}
