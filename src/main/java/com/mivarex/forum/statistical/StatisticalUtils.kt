/*
 * Tracks an online-time task and a read-thread task for a logged-in user and reports their
 * completion to the forum repository at most once per calendar day.
 * StatisticalActivityLifecycleImpl calls startStatisticalTime on resume, which posts a delayed
 * runnable on the main looper; when it fires, completeOnlineTime sets the time flag and
 * checkIsCompleteAllTask tests both tasks. saveOneTimeRead collects distinct thread ids, and
 * endStatisticalTime clears the timer, the flags and the ids. A successful upload saves the
 * current time, which later checks compare against today.
 */
package com.mivarex.forum.statistical

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.mivarex.forum.App

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

class StatisticalUtils(application: Application) {

    /**
     * Kotlin runs this block before the property initializers below it; the callbacks reach this
     * object only through App.statisticalUtils.
     */
    init {
        application.registerActivityLifecycleCallbacks(StatisticalActivityLifecycleImpl())
    }

    private val TAG = "StatisticalUtils"
    private val statisticalSpUtils = StatisticalSpUtils(application)
    //在线时长（毫秒）
    private val completeOnlineTime = 480000L
    //阅读帖子数量
    private var completeReadNumber = 0
    /**
     * Because this is a set, reopening the same thread id does not raise the count.
     */
    private val readThreadIds = mutableSetOf<String>()
    private val statisticalHandler = Handler(Looper.getMainLooper())

    private var isStartStatisticalTime = false

    private var isCompleteOnline = false

    private val completeOnlineTimeThread = CompleteOnlineTimeThread()

    private fun checkIsCompleteAllTask() {
        if (isUploadedToday()) {
            Log.d(TAG, "----today is already complete time&read task----")
            return
        }
        val readForumNumber = getReadForumNumber()
        Log.d(TAG, "----check task----$readForumNumber------$isCompleteOnline")
        // Both conditions are required: the read count must exactly equal completeReadNumber and
        // the online flag must be set. The request runs on the io scheduler and only its success
        // saves the completion time, so a failure leaves the day open for a later check.
        if (readForumNumber == completeReadNumber && isCompleteOnline) {
            Log.d(TAG, "----complete time&read task----")

            App.forumRepository.fortuneTaskOltime().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    statisticalSpUtils.saveLastCompleteTime(System.currentTimeMillis())
                    Log.d(TAG, "fortuneTaskOltime-->complete time&read task")

                }, {
                    Log.d(TAG, "fortuneTaskOltime-->", it)
                })
        }
    }

    private fun clearReadNumber() {
        readThreadIds.clear()
    }

    private fun getReadForumNumber(): Int {
        return readThreadIds.size
    }

    private fun isToday(timeOfMillis: Long): Boolean {
        // -1 is the stored default and means no completion was ever saved.
        if (timeOfMillis == -1L) {
            return false
        } else {
            val lastCalendar = Calendar.getInstance()
            lastCalendar.timeInMillis = timeOfMillis
            //  System.currentTimeMillis() 是系统当前时间
            val todayCalendar = Calendar.getInstance()
            todayCalendar.timeInMillis = System.currentTimeMillis()
            // Compares year, month and day in the default time zone, so 23:59 and 00:01 on
            // consecutive days count as different days.
            return todayCalendar[Calendar.YEAR] == lastCalendar[Calendar.YEAR] &&
                    todayCalendar[Calendar.MONTH] == lastCalendar[Calendar.MONTH] &&
                    todayCalendar[Calendar.DAY_OF_MONTH] == lastCalendar[Calendar.DAY_OF_MONTH]
        }
    }

    private fun isUploadedToday(): Boolean {
        val lastTime = statisticalSpUtils.lastCompleteTime
        return isToday(lastTime)

    }

    fun startStatisticalTime() {
        if (!App.forumRepository.isLoggedIn()) {
            Log.d(TAG, "----startStatisticalTime but not login----")
            return
        }
        if (!isStartStatisticalTime) {
            if (isUploadedToday()) {
                Log.d(TAG, "----today is already complete time&read task----")
                return
            }
            // Once the time task has finished in this session, no new timer starts until
            // endStatisticalTime clears the flag.
            if (isCompleteOnline) {
                Log.d(TAG, "----this time complete time task----")
                return
            }
            isStartStatisticalTime = true
            isCompleteOnline = false
            statisticalHandler.removeCallbacks(completeOnlineTimeThread)
            statisticalHandler.postDelayed(completeOnlineTimeThread, completeOnlineTime)
            Log.d(TAG, "startStatisticalTime----->$completeOnlineTime")
        } else {
            Log.d(TAG, "is already start")
        }
    }

    fun completeOnlineTime() {
        isCompleteOnline = true
        checkIsCompleteAllTask()
    }


    fun saveOneTimeRead(tid: String) {
        if (!App.forumRepository.isLoggedIn()) {
            Log.d(TAG, "----saveOneTimeRead but not login----")
            return
        }
        if (getReadForumNumber() >= completeReadNumber) {
            Log.d(TAG, "----saveOneTimeRead is already complete read task----")
            return
        }

        readThreadIds.add(tid)
        Log.d(TAG, "----saveOneTimeRead----${getReadForumNumber()}")
        checkIsCompleteAllTask()
    }

    fun endStatisticalTime() {
        isStartStatisticalTime = false
        isCompleteOnline = false
        // Cancels any pending timer, so time spent before all activities stopped does not carry
        // over into the next session.
        statisticalHandler.removeCallbacks(completeOnlineTimeThread)
        clearReadNumber()
        Log.d(TAG, "---endStatisticalTime---")
    }

    /**
     * This is a Runnable posted to the main-thread handler, not a separate thread; it calls the
     * App-level instance rather than the one that posted it.
     */
    class CompleteOnlineTimeThread : Runnable {
        override fun run() {
            Log.d("StatisticalUtils", "----complete time task----")
            App.statisticalUtils.completeOnlineTime()
        }
    }

}
