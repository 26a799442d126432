/*
 * Fetches the medals owned by the signed-in user and shows them one at a time, each in its own
 * dialog, where closing one opens the next. The uid is read from a JSON user record kept in
 * preferences. The repository call runs on the io scheduler and delivers its result on the main
 * thread, where the list is stored as a queue. Showing is held back while the activity is paused:
 * a delayed flag is set, and onResume replays the show. The activity must forward onCreate,
 * onResume, onPause and onDestroy to this presenter.
 */
package com.mivarex.forum

import android.content.DialogInterface
import android.util.Log

import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.MedalBean
import com.mivarex.forum.data.MedalList
import com.mivarex.forum.data.UserInfo
import com.mivarex.forum.data.source.local.PreferenceHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MainPresenter(private val mActivity: MainActivity) : DialogInterface.OnDismissListener {
    private val mDisposable = CompositeDisposable()

    /**
     * A queue that showDialogPollOnce drains from the front, so three medals give three dialogs in
     * turn and then the "no medals" branch.
     */
    private var mMedals: ArrayList<MedalBean>? = null
    /**
     * Starts true, so a result that arrives before the first onResume is deferred rather than
     * shown.
     */
    private var mIsPaused = true
    private var mIsDelayed = false

    companion object {
        var TAG = "MainPresenter"
    }

    /**
     * Returns null when the preference is blank, when it fails to parse as UserInfo, or when the
     * parsed record has no uid; parse errors are logged, not thrown.
     */
    private fun getUid(): Int? {
        val sp = PreferenceHelper.getStringPreference(mActivity, "com.mivarex.forum.PREF_ACCOUNT_USERINFO")
        if (sp.isNullOrBlank()) {
            return null
        }

        try {
            return Gson().fromJson(sp, UserInfo::class.java)?.uid
        } catch (e: JsonSyntaxException) {
            Log.i(TAG, "getUid: parse error, $e")
        }
        return null
    }

    private fun showDialogPollOnce() {
        if (mIsPaused) { // Delay showing until activity resume.
            Log.i(TAG, "showDialogPollOnce: delay showing.")
            mIsDelayed = true
            return
        }

        mMedals?.run {
            if (isNotEmpty()) {
                Log.i(TAG, "showDialogPollOnce: show(1/$size)")
                MedalsDialog().run {
                    dismissListener = this@MainPresenter
                    // Taking the head lets the next call from onDismiss show the following medal;
                    // the size is logged before removal, so three medals log 1/3, then 1/2, then
                    // 1/1.
                    medal = removeAt(0)
                    show(mActivity.supportFragmentManager, "MedalsDialog")
                }
            } else {
                Log.i(TAG, "showDialogPollOnce: no medals to show.")
            }
        } ?: Log.i(TAG, "showDialogPollOnce: null.")
    }

    fun onCreate() {
        val uid = getUid()
        // A uid of -1 is treated the same as a missing one, and no fetch is made.
        if (uid == null || uid == -1) {
            Log.i(TAG, "onCreate: invalid uid.")
            return
        }

        mDisposable.add(
            App.forumRepository.getMedalsOwned(uid).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if ("E00000" != result.errornum || result.data == null) {
                        Log.i(TAG, "onSuccess: ${result.errornum}, ${result.errormsg}")
                        return@subscribe
                    }

                    if (result.data.medallist == null || result.data.medallist.isEmpty()) {
                        Log.i(TAG, "onSuccess: no medal logs.")
                        return@subscribe
                    }

                    mMedals = result.data.medallist as ArrayList<MedalBean>
                    showDialogPollOnce()
                }, { e -> Log.i(TAG, "onError: $e.") })
        )
    }

    fun onDestroy() {
        // Disposes a pending fetch, so its callback cannot reach the activity after it is
        // destroyed.
        mDisposable.clear()
    }


    /**
     * The dialog reports its own dismissal here, which chains on to the next queued medal.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        Log.i(TAG, "onDismiss")
        showDialogPollOnce()
    }

    fun onPause() {
        mIsPaused = true
    }

    fun onResume() {
        mIsPaused = false
        // Replays a show that was deferred while the activity was paused.
        if (mIsDelayed) {
            Log.i(TAG, "onResume: show.")
            mIsDelayed = false
            showDialogPollOnce()
        }
    }
}
