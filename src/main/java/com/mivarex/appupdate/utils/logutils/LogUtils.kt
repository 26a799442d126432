package com.mivarex.appupdate.utils.logutils

import android.util.Log

object LogUtils {
    private const val TAG = "BsUpgrade"

    /**
     * level: "e", "w", "i", anything else logs at debug level.
     */
    fun log(msg: String, level: String = "d", tag: String = TAG) {
        when (level) {
            "e" -> Log.e(tag, msg)
            "w" -> Log.w(tag, msg)
            "i" -> Log.i(tag, msg)
            else -> Log.d(tag, msg)
        }
    }
}
