/*
 * Reads app state from ActivityManager: whether a launcher is on top, and whether this app has a
 * foreground process. isHome takes its context from BsuApplication; isBackground takes one from
 * the caller.
 */
package com.mivarex.appupdate.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import com.mivarex.appupdate.main.BsuApplication

object AppStateUtils {

    private val appContext: Context
        get() = BsuApplication.getInstance().myContext!!

    /**
     * 是否在桌面: the top task belongs to a home (launcher) app.
     */
    @Suppress("DEPRECATION")
    fun isHome(): Boolean {
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val tasks = am.getRunningTasks(1)
        if (tasks.isEmpty()) return false
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val launchers = appContext.packageManager
            .queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo.packageName }
        // A null top activity gives null, which is not in the list, so the answer is false.
        return tasks[0].topActivity?.packageName in launchers
    }

    /**
     * 是否在后台: no process of this app is in the foreground.
     */
    fun isBackground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as background.
        val processes = am.runningAppProcesses ?: return true
        return processes.none {
            // Only a process named exactly as the package counts, so one named "pkg:remote" never
            // makes the app foreground.
            it.processName == context.packageName &&
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
