/*
 * Tracks which activities are resumed but not yet stopped, keyed by each activity's toString, and
 * uses that to drive online timing. Every resume asks App.statisticalUtils to start timing, and
 * the stop that empties the set ends it, so timing ends only when no tracked activity remains.
 */
package com.mivarex.forum.statistical

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.mivarex.forum.App

class StatisticalActivityLifecycleImpl : Application.ActivityLifecycleCallbacks {
    private val activityCreateAndNoStopSet = mutableSetOf<String>()

    override fun onActivityResumed(activity: Activity?) {
        activityCreateAndNoStopSet.add("$activity")
        App.statisticalUtils.startStatisticalTime()
    }

    override fun onActivityStopped(activity: Activity?) {
        activityCreateAndNoStopSet.remove("$activity")
        if(activityCreateAndNoStopSet.size == 0){
            App.statisticalUtils.endStatisticalTime()
        }
    }

    override fun onActivityPaused(activity: Activity?) {
    }

    override fun onActivityDestroyed(activity: Activity?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity?) {
    }

}
