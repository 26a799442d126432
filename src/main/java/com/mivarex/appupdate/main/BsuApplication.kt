/*
 * Holds the process-wide Application and its context in companion fields, behind a lazily created
 * singleton. initApplication keeps only the first Application given; later calls are ignored.
 * Other classes read myContext and assert it non-null, so initialization has to come first.
 */
package com.mivarex.appupdate.main

import android.app.ActivityManager
import android.app.Application
import android.content.Context

import com.mivarex.appupdate.utils.logutils.LogUtils

class BsuApplication {
    companion object {
        private var bsuApplication : BsuApplication ?= null
        private var mApplication: Application ?= null
        private var mContext: Context ?= null

        fun getInstance(): BsuApplication {
            if(bsuApplication == null) {
                // Checked again under the class lock so that two threads racing here create only
                // one instance.
                synchronized(BsuApplication::class.java) {
                    if(bsuApplication == null) {
                        bsuApplication = BsuApplication()
                    }
                }
            }
            return bsuApplication!!
        }
    }

    private fun initContext(context: Context) {
        if(mContext == null) { mContext = context }
    }

    val myApplication : Application ?
        get() = mApplication

    val myContext : Context ?
        get() = mContext

    fun initApplication(application: Application) {
        if(mApplication  == null) {
            mApplication = application
            initContext(application.applicationContext)
        }
    }


    //判断APP是否在后台运行
    @Suppress("DEPRECATION")
    fun isApplicationBroughtToBackground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val tasks = am.getRunningTasks(1)
        if (tasks.isNotEmpty()) {
            val topActivity = tasks[0].topActivity
            val packageName = topActivity.packageName
            LogUtils.log(packageName,"e")
            val packageName2 = context.packageName
            LogUtils.log(packageName2,"e")

            if (topActivity.packageName == context.packageName) { return false }
        }
        return true
    }

}
