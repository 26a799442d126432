/*
 * Shows toasts from any thread. A call made on the main looper shows at once; any other call is
 * posted to a main-looper Handler, so the toast appears later and the context is held until then.
 */
package com.mivarex.appupdate.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object ToastUtil {

    private fun show(context: Context, msg: String, duration: Int) {
        // Compares loopers to detect the main thread; a thread without a looper gets null and
        // takes the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, duration).show()
        } else {
            Handler(Looper.getMainLooper()).post(Runnable {
                Toast.makeText(context, msg, duration).show()
            })
        }
    }

    fun showLong(context: Context, msg: String) {
        show(context, msg, Toast.LENGTH_LONG)
    }

    fun showShort(context: Context, msg: String) {
        show(context, msg, Toast.LENGTH_SHORT)
    }

}
