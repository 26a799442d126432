/*
 * Handles taps that start a reply to the thread. A logged-out user is sent to login with a
 * callback wrapping this listener. Otherwise the thread detail must be present and open before the
 * response bar is shown, and a null mThreadDetail only gives the thread_not_ready toast.
 */
package com.mivarex.forum.detail

import android.view.View
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.blankj.utilcode.util.ToastUtils

/**
 * 这是一个ThreadDetailClickListener类
 */
internal class ThreadDetailClickListener(val activity: ThreadDetailActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {

        BsAutoTrackHelper.trackViewOnClick(v)
        if (App.forumRepository.isLoggedIn()) {
            if (activity.mThreadDetail != null) {
                // Only closed == 0 counts as open. Any other value shows the thread_closed toast.
                if (activity.mThreadDetail!!.thread.closed == 0) {
                    activity.showThreadResponseBar(
                        true,
                        activity.tid,
                        null,
                        activity.getString(R.string.hint_post)
                    )
                } else {
                    ToastUtils.showShort(R.string.thread_closed)
                }
            } else {
                ToastUtils.showShort(R.string.thread_not_ready)
            }
        } else {
            Util.navToLogin(activity, ThreadDetailLoginCallback(this))
        }
    }
}
