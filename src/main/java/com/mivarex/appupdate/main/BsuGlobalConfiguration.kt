/*
 * Fluent settings object: each setter writes its value through SharedPrefUtils, where the upgrade
 * check reads it, and returns this so calls can be chained.
 */
package com.mivarex.appupdate.main

import android.content.Context

import com.mivarex.appupdate.utils.SharedPrefUtils

class BsuGlobalConfiguration {
    /**
     * Kept only in memory; the stored delay exists only after setDelay is called.
     */
    private var delayTime: Long = 5*1000 //Default delay in milliseconds

    /**
     * Delay start check, in milliseconds, kept within 0..300000.
     *
     * @param time
     */
    fun setDelay(time: Long) : BsuGlobalConfiguration {
        // Clamps to 0..300000 ms: -1 becomes 0, 400000 becomes 300000, and 2000 stays 2000.
        when {
            time < 0 -> {this.delayTime = 0 }
            time > 5*60*1000 -> {this.delayTime = 5*60*1000}
            else -> {this.delayTime = time}
        }
        SharedPrefUtils.getInstance(BsuApplication.getInstance().myContext!!).put("show_dialog_delay_time", this.delayTime)
        return this
    }

    fun showDialogOutside(allowOrNot: Boolean) : BsuGlobalConfiguration {
        if (allowOrNot) {
            SharedPrefUtils.getInstance(BsuApplication.getInstance().myContext!!).put("show_dialog_outside_or_not",false)
        }else {
            SharedPrefUtils.getInstance(BsuApplication.getInstance().myContext!!).put("show_dialog_outside_or_not",true)
        }
        return this
    }

    /**
     * Takes a Context so it does not depend on BsuApplication's stored context being set.
     */
    fun showDialogOutside(context: Context, allowOrNot: Boolean) : BsuGlobalConfiguration {
        if (allowOrNot) { SharedPrefUtils.getInstance(context.applicationContext).put("show_dialog_outside_or_not",false)}
        else { SharedPrefUtils.getInstance(context.applicationContext).put("show_dialog_outside_or_not",true)}
        return this
    }
}
