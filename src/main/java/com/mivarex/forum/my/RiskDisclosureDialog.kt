/*
 * A full-width dialog pinned to the bottom of the screen that offers two paths: request account
 * binding, or create a new account for the given unionid once the agreement box is ticked.
 * onCreate inflates the layout and then initDialog sizes the window and wires both buttons. The
 * confirm path shows a progress SyncDialog and hands it to onClickIKnow, which runs the request on
 * the IO scheduler and handles results on the main thread. Every result callback finishes the host
 * activity, so this dialog ends that screen.
 */
package com.mivarex.forum.my

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.common.SyncDialog
import com.mivarex.forum.data.UserInfo
import com.mivarex.forum.data.source.remote.ForumRemoteDataSource
import com.mivarex.forum.events.BSAccountBindToDialogEvent
import com.mivarex.forum.events.BSAccountRefreshUserDetailsEvent
import com.blankj.utilcode.util.SPUtils
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

/**
 * 风险声明
 */
class RiskDisclosureDialog(private val activity: Activity, private val unionid: String)
    : AlertDialog(activity) {

    /**
     * These view references stay null until initDialog runs from onCreate.
     */
    internal var btnIKnow: Button? = null
    internal var btnGoToBind: Button? = null
    internal var isAgree: CheckBox? = null

    private fun initDialog() {
        // Safe to unwrap only because initDialog is called from onCreate after setContentView,
        // when the dialog window and its views exist.
        val window: Window = window!!
        val lp = window.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        // A transparent background removes the default dialog frame, so only the layout's own
        // drawing shows.
        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.setGravity(Gravity.BOTTOM)

        btnIKnow = findViewById(R.id.btnIKnow)
        btnGoToBind = findViewById(R.id.btnGoToBind)
        isAgree = findViewById(R.id.isAgree)

        btnGoToBind?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                BsAutoTrackHelper.trackViewOnClick(v)
                // Binding is left to whichever subscriber handles this event; the dialog closes at
                // once without waiting for it.
                EventBus.getDefault().post(BSAccountBindToDialogEvent())
                dismiss()
            }
        })

        btnIKnow?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                BsAutoTrackHelper.trackViewOnClick(v)
                // Account creation starts only when the agreement box is ticked; otherwise a short
                // toast asks the user to agree first.
                if (isAgree?.isChecked!!) {
                    var mSyncDialog = SyncDialog(activity)
                    mSyncDialog.show()
                    // The message is set after show(), on the dialog that is already visible.
                    mSyncDialog.setMessage(activity.resources.getString(R.string.logining))
                    onClickIKnow(mSyncDialog)
                } else {
                    Toast.makeText(context, context.resources.getString(R.string.argee_agreement),
                            Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * The caller must pass a SyncDialog that is already showing, because every result path
     * dismisses it.
     */
    fun onClickIKnow(syncDialog: SyncDialog) {
        App.forumRepository.getloginCreteNewAccount(unionid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<UserInfo> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(userInfo: UserInfo) {
                        // On success the user info is saved and a refresh event with true is
                        // posted, and only then is the first-login flag cleared.
                        ForumRemoteDataSource.getInstance(activity).saveAccountUserInfo(activity, userInfo)
                        EventBus.getDefault().post(BSAccountRefreshUserDetailsEvent(true))
                        SPUtils.getInstance().put("isLoginFirst", false)
                        syncDialog.dismiss()
                        dismiss()
                        activity.finish()
                    }

                    // On failure nothing is saved, but both dialogs close and the activity still
                    // finishes.
                    override fun onError(e: Throwable) {
                        syncDialog.dismiss()
                        dismiss()
                        activity.finish()
                    }

                    override fun onComplete() {
                        activity.finish()
                    }
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_risk_disclosure)
        initDialog()
    }
}
