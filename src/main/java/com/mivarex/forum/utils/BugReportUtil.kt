/*
 * Opens the after-sale service app's feedback screen from the forum, passing the forum's package
 * and a call-back path as extras. It then records an analytics event if App.getPermission allows
 * it. A null context does nothing. If the launch throws ActivityNotFoundException or
 * SecurityException, only a log line and a toast follow, and no event is sent.
 */
package com.mivarex.forum.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.forum.App
import com.blankj.utilcode.util.ToastUtils
import org.json.JSONObject

object BugReportUtil {

    @JvmStatic
    fun openBugReport(context: Context?) {
        context?.run {
            try {
                val launchIntent = Intent()
                launchIntent.setClassName(
                    BLACK_SHARK_SERVE_PACKAGE,
                    "com.mivarex.aftersaleservice.ui.feedback.FeedBackActivity"
                )
                launchIntent.putExtra("id", "BSForum")
                launchIntent.putExtra("call_host", packageName)
                launchIntent.putExtra("call_path", ".bugreport.BugReportCallActivity")
                // NEW_TASK lets a non-Activity context start the screen, and CLEAR_TASK clears
                // whatever task that activity already had.
                launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(launchIntent)
                val obj = JSONObject()
                obj.put(
                    "icon_url",
                    "/forum/bugReport"
                )
                // This is reached only after startActivity returned, so a failed launch never
                // records the event.
                if (App.getPermission(context)) {
                    BsEventAgent.getInstance(context).onEvent(1570004L, obj.toString())
                }
            } catch (e: ActivityNotFoundException) {
                Log.e("BugReportUtil", "ActivityNotFoundException")
                ToastUtils.showShort("Activity Not Found.")
            } catch (e: SecurityException) {
                Log.e("BugReportUtil", "SecurityException")
                ToastUtils.showShort("Permission Denial.")
            }
        }
    }
}
