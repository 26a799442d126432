/*
 * Shows a locked rare medal's image, name and unlock condition from mBean, and lets the user apply
 * for it. The apply button dismisses the dialog, then sends an applyMedal request on the IO
 * scheduler and observes the result on the main thread. A success is forwarded to mCallback, while
 * an error only produces a toast.
 */
package com.mivarex.forum.widget.dialog.medal

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.MedalBean
import com.mivarex.forum.glide.loadCircleBoardIcon
import com.mivarex.forum.widget.dialog.BaseDialog

import com.blankj.utilcode.util.ToastUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class RareMedalLockedDialog : BaseDialog<MedalBean>() {
    /**
     * Optional listener. When it is null the request still runs, but neither the Disposable nor
     * the response reaches anyone.
     */
    var mCallback: Callback? = null

    companion object {
        private const val TAG = "RareMedalLockedDialog"
    }

    override fun onCreateDialogView(inflater: LayoutInflater, container: ViewGroup?): View {
        val v = inflater.inflate(R.layout.layout_dialog_rare_medal_locked, container, false)
        initView(v)
        return v
    }

    private fun initView(root: View) {
        root.findViewById<ImageView>(R.id.imgv_close).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            dismiss()
        }
        val bean = mBean
        // A null medalImage is replaced with an empty string, so loadCircleBoardIcon always
        // receives a non-null String.
        val imageUrl = bean.medalImage ?: ""
        root.findViewById<ImageView>(R.id.imgv_medal).loadCircleBoardIcon(imageUrl)

        val tvMedalName = root.findViewById<TextView>(R.id.tv_medal_name)
        tvMedalName.text = bean.name
        val tvCondition = root.findViewById<TextView>(R.id.tv_condition)
        tvCondition.text = bean.description
        root.findViewById<Button>(R.id.bt_apply).setOnClickListener { onBtnApplyClicked(it) }
    }

    private fun onBtnApplyClicked(v: View) {
        BsAutoTrackHelper.trackViewOnClick(v)
        Log.i(TAG, "onBtnApplyClicked.")
        // The dialog is dismissed before the request is built, so the result handlers below never
        // touch this dialog's views. They only log, show a toast or call mCallback.
        dismiss()
        val disposable = App.forumRepository.applyMedal(mBean.medalid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onApplyResultAccepted(it) }, { onApplyFailure(it) })
        // The Disposable is handed out right after subscribing, so the caller can cancel the
        // request once this dialog is gone.
        mCallback?.onPositiveBtnClicked(disposable)
    }

    private fun onApplyResultAccepted(resp: HttpResult<Unit>) {
        Log.i(TAG, "onApplyResultAccepted#accept: ${resp.errornum}, ${resp.errormsg}")
        mCallback?.onApplyResultAccepted(resp)
    }

    private fun onApplyFailure(it: Throwable) {
        Log.i(TAG, "onApplyResultAccepted#onError: $it")
        // Errors never reach mCallback; the user only sees this short toast.
        ToastUtils.showShort(R.string.post_failed_try_again)
    }

    override fun tag(): String {
        return TAG
    }

    interface Callback {
        fun onPositiveBtnClicked(disposable: Disposable)
        fun onApplyResultAccepted(resp: HttpResult<Unit>)
    }
}
