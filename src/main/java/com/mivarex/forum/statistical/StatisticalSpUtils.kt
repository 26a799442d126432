/*
 * Stores the time a daily statistics task was last completed in a private SharedPreferences file,
 * which is opened lazily once under a lock and then reused.
 */
package com.mivarex.forum.statistical

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

class StatisticalSpUtils(private val application: Application) {
    private val SP_NAME = "sp_statistical"
    private val SP_COMPLETE_STATISTICAL_TIME = "last_complete_time"
    private var statisticalSp: SharedPreferences? = null

    /**
     * Returns -1 when nothing has been saved, which StatisticalUtils.isToday treats as not today.
     */
    val lastCompleteTime: Long
        get() = getStatisticalSp().getLong(SP_COMPLETE_STATISTICAL_TIME, -1L)

    @Synchronized
    fun getStatisticalSp(): SharedPreferences {
        if (statisticalSp == null) {
            statisticalSp = application.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        }
        return statisticalSp!!
    }

    fun saveLastCompleteTime(lastCompleteTime: Long) {
        getStatisticalSp().edit { putLong(SP_COMPLETE_STATISTICAL_TIME, lastCompleteTime) }
    }
}
