/*
 * Shows a full-width dialog pinned to the bottom of the screen, built around one data object of
 * type T. A caller sets the object with setBean, may set mDismissListener, then calls
 * show(manager), which uses the subclass's tag(). onCreateView sets up the window first and then
 * asks the subclass for its content through onCreateDialogView. Any dismissal, including the one
 * in onCreate, reaches onDismiss, which passes it on to the listener.
 */
package com.mivarex.forum.widget.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.mivarex.forum.R

abstract class BaseDialog<T: Any> : DialogFragment() {

    /**
     * Reading this before setBean throws, and subclasses read it while building their view, so
     * setBean must come before show.
     */
    lateinit var mBean: T
        protected set
    var mDismissListener: DialogInterface.OnDismissListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (a rotation, a restored process), it has no bean and no listener:
        // it closes, and the row opens it again.
        if (!::mBean.isInitialized) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This is set before super creates the dialog, because super builds it with the current
        // theme.
        setStyle(STYLE_NORMAL, R.style.DialogTheme)
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The title feature has to be requested before the dialog gets content, and onCreateView
        // runs before that.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window?.run {
            decorView.setPadding(0, 0, 0, 0)
            val params = attributes
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            params.gravity = Gravity.BOTTOM
            params.windowAnimations = R.style.MedalDialogAnimation
            attributes = params
        }

        // The window background is cleared only once the dialog is showing, so only the inflated
        // view's own background is visible.
        dialog!!.setOnShowListener {
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        return onCreateDialogView(inflater, container)
    }

    abstract fun onCreateDialogView(inflater: LayoutInflater, container: ViewGroup?): View

    abstract fun tag(): String

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This runs after super has handled the dismissal, and it runs on every dismissal.
        mDismissListener?.onDismiss(dialog)
    }

    /**
     * Returning this allows calls such as setBean(bean).show(manager), but the chain is typed as
     * BaseDialog, so members of the subclass are not reachable through it.
     */
    fun setBean(bean: T): BaseDialog<T> {
        mBean = bean
        return this
    }

    fun show(manager: FragmentManager) {
        show(manager, tag())
    }

    companion object
}
