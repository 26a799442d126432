/*
 * Shows download progress in a non-cancellable dialog at the bottom of the screen. The percentage
 * label and the progress bar are updated by separate calls, setProgressValue and
 * upgradeProgressBar, so callers must call both to keep them in step.
 */
package com.mivarex.appupdate.view

import android.app.Activity
import android.app.Dialog
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.mivarex.appupdate.R
import com.mivarex.appupdate.utils.DeviceUtils
import com.mivarex.appupdate.utils.logutils.LogUtils

/**
 * 下载进度
 */
class ProgressDialog(private val context: Activity) :
    Dialog(context, R.style.DownloadProgressDialog) {


    init {
        setContentView(
            R.layout.dialog_download_progress
        )

        setCancelable(false)
        setCanceledOnTouchOutside(false)
        val dm = DisplayMetrics()
        val windowManager = context.windowManager
        windowManager.defaultDisplay.getMetrics(dm)
        val lp = window!!.attributes
        val w = window!!
        w.attributes.gravity = Gravity.BOTTOM
        if (DeviceUtils.screenState == 1) {
            lp.width = dm.widthPixels
        } else if (DeviceUtils.screenState == 2) {
            lp.width = dm.heightPixels
        }
        window!!.attributes = lp
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back while showing moves the task to the background and returns false, so the dialog
        // stays up.
        return if (keyCode == KeyEvent.KEYCODE_BACK && isShowing) {
            context.moveTaskToBack(true)
            false
        } else super.onKeyDown(keyCode, event)
    }


    /**
     * The value is shown as text with a percent sign appended, so "45" displays as 45%; no range
     * check is made.
     */
    fun setProgressValue(value: String) {
        (findViewById<View>(R.id.tv_progress) as TextView).text = "$value%"
    }

    override fun show() {
        try {
            super.show()
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.log("没法儿show啊" + Unit.toString(), "e")
        }
    }

    /**
     * Sets the bar's position directly; ProgressBar clamps it to its own minimum and maximum.
     */
    fun upgradeProgressBar(tag: Int) {
        (findViewById<View>(R.id.progress_bar) as ProgressBar).progress = tag
    }
}
