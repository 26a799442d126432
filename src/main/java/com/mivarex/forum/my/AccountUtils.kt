/*
 * Sends the user to the login screen from whichever activity is on top, then logs the outcome and
 * passes the returned user, or null on failure, to the callback.
 */
package com.mivarex.forum.my

import android.util.Log

import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.UserInfo
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils

class AccountUtils {
    private val TAG = "AccountUtils"

    fun goToLogin(callback: (userinfo: UserInfo?) -> Unit) {
        var topActivity = ActivityUtils.getTopActivity()
        if (topActivity != null) {
            // When offline only a toast is shown, and with no top activity nothing happens; in
            // both cases the callback is never called.
            if (NetworkUtils.isConnected()) {
                Util.navToLogin(topActivity, callback = {
                    if (it != null) {
                        Log.i(TAG, "login succeeded.")
                        callback(it)
                    } else {
                        callback(null)
                        Log.i(TAG, "login failed!")
                    }
                })
            } else {
                ToastUtils.showShort(R.string.hint_network_err)
            }
        }

    }
}
