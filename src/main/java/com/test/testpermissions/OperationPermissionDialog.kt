/*
 * Shows a full-width dialog pinned to the bottom of the screen, with three status options and
 * cancel and confirm buttons. Each tap is logged by the tracking helper and then shows a long
 * toast. onCreate sets the layout and then calls init, which binds the views and attaches the
 * listeners. getPostStamp fetches a post stamp from the repository off the main thread and handles
 * the result on it.
 */
package com.test.testpermissions

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.appupdate.utils.ToastUtil
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.data.PostStamp
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The dialog is its own click listener, so one onClick handles all five views wired up in init.
 */
class OperationPermissionDialog(context: Context) : AlertDialog(context), View.OnClickListener {
    private val work_type = arrayOf("0", "1", "2")

    fun getPostStamp() {
        // subscribeOn runs the repository call on the io scheduler, and observeOn delivers the
        // observer callbacks on the Android main thread.
        App.forumRepository.getPostStamp().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<PostStamp> {
                override fun onComplete() {
                    TODO("not implemented")
                }

                override fun onError(e: Throwable) {
                    TODO("not implemented")
                }

                override fun onSubscribe(d: Disposable) {
                    TODO("not implemented")
                }

                override fun onNext(t: PostStamp) {
                    TODO("not implemented")
                }

            })
    }

    /**
     * These views are assigned in init, so reading any of them before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var txtResolved: TextView
    lateinit var txtAnswered: TextView
    lateinit var txtBeing: TextView
    lateinit var btnCancel: Button
    lateinit var btnConfirm: Button

    fun init() {
        val window = window
        window.setGravity(Gravity.BOTTOM)

        window.setBackgroundDrawableResource(R.color.transparent)
        // The window attributes are read, widened to MATCH_PARENT and assigned back, because the
        // change only takes effect through that assignment.
        val params = window.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = params
        txtResolved = findViewById(R.id.txtResolved)
        txtAnswered = findViewById(R.id.txtAnswered)
        txtBeing = findViewById(R.id.txtBeing)
        btnCancel = findViewById(R.id.btnCancel)
        btnConfirm = findViewById(R.id.btnConfirm)
        txtResolved.setOnClickListener(this)
        txtAnswered.setOnClickListener(this)
        txtBeing.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
        btnConfirm.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Tracking runs for every click, before the id is matched.
        BsAutoTrackHelper.trackViewOnClick(v)
        // A null view or an unmatched id falls through with no effect.
        when (v?.id) {
            R.id.txtResolved -> {
                ToastUtil.showLong(context, "已解决")
            }
            R.id.txtBeing -> {
                ToastUtil.showLong(context, "解决中")
            }
            R.id.txtAnswered -> {
                ToastUtil.showLong(context, "已回复")
            }
            R.id.btnCancel -> {
                // Cancel is the only branch that closes the dialog; confirm leaves it open.
                dismiss()
                ToastUtil.showLong(context, "取消")
            }
            R.id.btnConfirm -> {
                ToastUtil.showLong(context, "确定")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_operation_permission)
        // init has to come after setContentView, because findViewById only finds views in the
        // layout that has already been set.
        init()
    }
}
