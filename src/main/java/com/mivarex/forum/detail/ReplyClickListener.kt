/*
 * Handles taps on the reply control. A logged-out user is sent to login. Otherwise the reply bar
 * opens only once the thread detail has loaded and the thread is not closed, and a toast explains
 * either refusal.
 */
package com.mivarex.forum.detail

import android.view.View
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.blankj.utilcode.util.ToastUtils

class ReplyClickListener(private val activity: ThreadDetailActivity) : View.OnClickListener {

    override fun onClick(p0: View?) {
        if (App.forumRepository.isLoggedIn()) {
            if (activity.mThreadDetail != null) {
                // Only a closed value of 0 opens the bar; any other value shows the thread-closed
                // toast.
                if (activity.mThreadDetail!!.thread!!.closed == 0)
                    activity.showThreadResponseBar(
                        true, tid = activity.tid,
                        rpid = null,
                        hint = activity.getString(R.string.hint_post)
                    )
                else
                    ToastUtils.showShort(R.string.thread_closed)
            } else
                ToastUtils.showShort(R.string.thread_not_ready)

        } else {
            // The login result is handed to loginCompleted; this tap itself is not retried
            // afterwards.
            Util.navToLogin(activity) {
                activity.loginCompleted(it)
            }
        }
    }

}
