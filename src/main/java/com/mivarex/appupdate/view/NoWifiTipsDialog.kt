/*
 * Asks the user whether to go on with an app update over mobile data, showing the download size
 * and cancel and confirm buttons. Construction inflates the layout and sizes the bottom-anchored
 * window. The chained setters then fill in text and click handlers, each returning this, and
 * show() displays the dialog.
 */
package com.mivarex.appupdate.view

import android.app.Activity
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.mivarex.appupdate.R
import com.mivarex.appupdate.utils.DeviceUtils
import com.mivarex.appupdate.utils.logutils.LogUtils

class NoWifiTipsDialog(private val context: Activity) : android.app.Dialog(context, R.style.NoWifiTipsDialogStyle) {

    init {
        setContentView(
            R.layout.dialog_no_wifi_tips
        )
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        val dm = DisplayMetrics()
        val windowManager = context.windowManager
        windowManager.defaultDisplay.getMetrics(dm)
        val lp = window!!.attributes
        val w = window!!
        w.attributes.gravity = Gravity.BOTTOM
        // With screenState 1 the window takes the display width, and with 2 the display height;
        // any other value leaves the style's width.
        if (DeviceUtils.screenState == 1) {
            lp.width = dm.widthPixels
        } else if (DeviceUtils.screenState == 2) {
            lp.width = dm.heightPixels
        }
        window!!.attributes = lp
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK && isShowing) {
            context.moveTaskToBack(true)
            false
        } else super.onKeyDown(keyCode, event)
    }


    fun setApkSize(apkSize: String):NoWifiTipsDialog{
        val textView = findViewById<View>(
            R.id.tv_tips_content
        ) as TextView
        // apkSize is inserted as given and followed by a literal M, so pass the number only:
        // "12.5" reads as 12.5M.
        textView.text = "您正在使用移动网络,应用更新有可能会消耗${apkSize}M的数据流量,是否继续"
        return this
    }

    /**
     * This method and setCancelableClickListener both target tv_cancel, so the label and the
     * handler can be set independently and in either order.
     */
    fun setCancelButtonText(msg:String):NoWifiTipsDialog{
        val cancelTextView = findViewById<View>(
            R.id.tv_cancel
        ) as TextView
        cancelTextView.text=msg
        return this
    }

    fun setCancelableClickListener(cancelableClickListener: View.OnClickListener): NoWifiTipsDialog {
        val cancelClickTextView = findViewById<View>(
            R.id.tv_cancel
        ) as TextView
        cancelClickTextView.setOnClickListener(cancelableClickListener)
        return this
    }

    fun setConfirmClickListener(confirmClickListener: View.OnClickListener): NoWifiTipsDialog {
        val cancelClickTextView = findViewById<View>(
            R.id.tv_confirm
        ) as TextView
        cancelClickTextView.setOnClickListener(confirmClickListener)
        return this
    }


    /**
     * An Exception from super.show() is printed and logged instead of thrown to the caller, so the
     * dialog just stays hidden.
     */
    override fun show() {
        try {
            super.show()
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.log("没法儿show啊" + Unit.toString(), "e")
        }
    }

}
