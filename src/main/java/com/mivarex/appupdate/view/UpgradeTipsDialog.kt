/*
 * Builds the update prompt, a bottom-anchored dialog with a title image, title, update notes and
 * confirm and cancel buttons. The constructor inflates the layout and picks the window width and
 * the title image's visibility from DeviceUtils.screenState. The chained setters then adjust text,
 * images, button layout and cancelability, each returning this. Because the setters run after
 * construction, showTitlePicOrNot overrides the image visibility chosen in init.
 */
package com.mivarex.appupdate.view

import android.app.Activity
import android.app.Dialog
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mivarex.appupdate.R
import com.mivarex.appupdate.utils.DeviceUtils
import com.mivarex.appupdate.utils.RoundImageUtils
import com.mivarex.appupdate.utils.logutils.LogUtils

class UpgradeTipsDialog(private val mContext: Activity) :
    Dialog(mContext, R.style.UpgradeDialogStyle) {
    init {
        setContentView(
            R.layout.dialog_upgrade_tips
        )
        // Touch-outside cancelling is turned off here and never turned back on by this class;
        // dismissOutSide only changes the cancelable flag.
        setCanceledOnTouchOutside(false)
        val metrics = DisplayMetrics()
        mContext.windowManager.defaultDisplay.getMetrics(metrics)
        val layoutParams = window!!.attributes

        val w = window!!
        w.attributes.gravity = Gravity.BOTTOM
        // screenState 1 shows the title image and uses the display width; 2 hides the image and
        // uses the display height; other values leave both as the layout and style define them.
        if (DeviceUtils.screenState == 1) {
            layoutParams.width = metrics.widthPixels
            val imageView = findViewById<View>(
                R.id.img_title_gif
            ) as ImageView
            imageView.visibility = View.VISIBLE
        } else if (DeviceUtils.screenState == 2) {
            val imageView = findViewById<View>(
                R.id.img_title_gif
            ) as ImageView
            imageView.visibility = View.GONE
            layoutParams.width = metrics.heightPixels
        }
        // Assigning the attributes back applies the edited width to the window.
        window!!.attributes = layoutParams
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
     * 点击空白处也就是dialog外得处理
     */
    fun dismissOutSide(cancelable: Boolean): UpgradeTipsDialog {
        setCancelable(cancelable)
        return this
    }

    /**
     * 只显示一个按钮
     */
    fun cancelButtonGone(gone: Boolean): UpgradeTipsDialog {
        // true switches to the single-button layout, hiding tv_cancel and tool_center and showing
        // tool_left and tool_right; false does the reverse. All four views are set in both
        // branches, so the result doesn't depend on earlier calls.
        if (gone) {
            val cancelTextView = findViewById<View>(
                R.id.tv_cancel
            ) as TextView
            cancelTextView.visibility = View.GONE

            val cancelView = findViewById<View>(
                R.id.tool_center
            )
            cancelView.visibility = View.GONE

            val leftView = findViewById<View>(
                R.id.tool_left
            )
            leftView.visibility = View.VISIBLE

            val rightView = findViewById<View>(
                R.id.tool_right
            )
            rightView.visibility = View.VISIBLE
        } else {
            val cancelTextView = findViewById<View>(
                R.id.tv_cancel
            ) as TextView
            cancelTextView.visibility = View.VISIBLE

            val cancelView = findViewById<View>(
                R.id.tool_center
            )
            cancelView.visibility = View.VISIBLE

            val leftView = findViewById<View>(
                R.id.tool_left
            )
            leftView.visibility = View.GONE

            val rightView = findViewById<View>(
                R.id.tool_right
            )
            rightView.visibility = View.GONE
        }
        return this
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back while showing sends the task to the background rather than closing the prompt.
        return if (keyCode == KeyEvent.KEYCODE_BACK && isShowing) {
            mContext.moveTaskToBack(true)
            false
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * 设置dialog标题头的图标
     */
    fun showTitlePicOrNot(showOrNot: Boolean): UpgradeTipsDialog {
        if (showOrNot) {
            val imageView = findViewById<View>(
                R.id.img_title_gif
            ) as ImageView
            imageView.visibility = View.VISIBLE
        } else {
            val imageView = findViewById<View>(
                R.id.img_title_gif
            ) as ImageView
            imageView.visibility = View.GONE
        }

        return this
    }

    /**
     * The title and the update message are set as plain text on tv_title and tv_update_message.
     */
    fun setDialogTitle(title: String): UpgradeTipsDialog {
        val textView = findViewById<View>(
            R.id.tv_title
        ) as TextView
        textView.text = title
        return this
    }

    fun setUpdateMessage(updateMessage: String): UpgradeTipsDialog {
        val textView = findViewById<View>(
            R.id.tv_update_message
        ) as TextView
        textView.text = updateMessage
        return this
    }

    fun setConfirmClickListener(confirmClickListener: View.OnClickListener): UpgradeTipsDialog {
        val cancelClickTextView = findViewById<View>(
            R.id.tv_confirm
        ) as TextView
        cancelClickTextView.setOnClickListener(confirmClickListener)
        return this
    }

    /**
     * This only attaches the handler; dismissing the dialog on cancel is left to the listener.
     */
    fun setCancelableClickListener(cancelableClickListener: View.OnClickListener): UpgradeTipsDialog {
        val cancelClickTextView = findViewById<View>(
            R.id.tv_cancel
        ) as TextView
        cancelClickTextView.setOnClickListener(cancelableClickListener)
        return this
    }

    fun setImgTitle(url:String): UpgradeTipsDialog {
         // An empty url only runs setRoundMap on the title image; a non-empty one runs setRoundMap
         // and then loadRoundImg with that url, each through a new RoundImageUtils.
         if (url.length==0){
            RoundImageUtils().setRoundMap(
                findViewById(
                    R.id.img_title_gif
                ))

        }else{
             RoundImageUtils().setRoundMap(
                 findViewById(
                     R.id.img_title_gif
                 ))
             RoundImageUtils().loadRoundImg(url, findViewById(
                 R.id.img_title_gif
             ))
        }
        return this
    }
}
