/*
 * Shows a non-cancellable, bottom-anchored dialog telling the user there is no network, with a
 * retry button. The constructor inflates the layout and sizes the window, so setRetryClickListener
 * can find its button right away; show() then displays the dialog.
 */
package com.mivarex.appupdate.view

import android.app.Activity
import android.app.Dialog
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.mivarex.appupdate.R
import com.mivarex.appupdate.utils.DeviceUtils
import com.mivarex.appupdate.utils.logutils.LogUtils

class NoNetWorkTipsDialog(private val context: Activity) :
    Dialog(context, R.style.NoWifiTipsDialogStyle) {
    init {
        setContentView(
            R.layout.dialog_no_net_work_tips
        )
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        val dm = DisplayMetrics()
        val windowManager = context.windowManager
        windowManager.defaultDisplay.getMetrics(dm)
        val lp = window!!.attributes
        val w = window!!
        w.attributes.gravity = Gravity.BOTTOM
        // With screenState 1 the window is as wide as the display's width, and with 2 as wide as
        // its height, so a 1080x2340 display gives 1080 or 2340; any other value keeps the width
        // from the style.
        if (DeviceUtils.screenState == 1) {
            lp.width = dm.widthPixels
        } else if (DeviceUtils.screenState == 2) {
            lp.width = dm.heightPixels
        }
        window!!.attributes = lp
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back while showing sends the whole task to the background instead of closing the dialog.
        return if (keyCode == KeyEvent.KEYCODE_BACK && isShowing) {
            context.moveTaskToBack(true)
            false
        } else super.onKeyDown(keyCode, event)
    }

    fun setRetryClickListener(confirmClickListener: View.OnClickListener): NoNetWorkTipsDialog {
        val cancelClickTextView = findViewById<View>(
            R.id.tv_retry
        ) as TextView
        cancelClickTextView.setOnClickListener(confirmClickListener)
        return this
    }

    override fun show() {
        try {
            super.show()
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.log("没法儿show啊" + Unit.toString(), "e")
        }
    }

}
