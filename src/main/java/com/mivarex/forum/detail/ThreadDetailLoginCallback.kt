package com.mivarex.forum.detail

import com.mivarex.forum.data.UserInfo

/**
 * Login callback for ThreadDetailClickListener: once the user has logged in, the click runs
 * again. A failed login (null) does nothing.
 */
internal class ThreadDetailLoginCallback(private val listener: ThreadDetailClickListener) :
    (UserInfo?) -> Unit {

    override fun invoke(data: UserInfo?) {
        if (data != null) {
            listener.onClick(listener.activity.window.decorView)
        }
    }
}
