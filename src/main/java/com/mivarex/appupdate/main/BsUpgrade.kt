/*
 * Sets up the SDK: init stores the application in BsuApplication, saves the app id and channel
 * through AppBaseData, and returns one shared BsuGlobalConfiguration for chained settings.
 */
package com.mivarex.appupdate.main

import android.app.Application

import com.mivarex.appupdate.data.AppBaseData
import com.mivarex.appupdate.utils.logutils.LogUtils

object BsUpgrade {

    private val TAG = BsUpgrade::class.java.name
    private val globalConfiguration = BsuGlobalConfiguration()

    fun init(application: Application, appId: String, flavorChannel: String = ""): BsuGlobalConfiguration {
        // Nothing is initialized here, so unless an earlier call succeeded, BsuSpace checks report
        // SDK_DO_NOT_INIT.
        if(appId.isEmpty()) {
            LogUtils.log("AppId can not be null.","e", TAG)
            return globalConfiguration
        }
        // An empty channel only logs a warning, and setup continues.
        if(flavorChannel.isEmpty()) LogUtils.log("ChannelId null", "w", TAG)
        BsuApplication.getInstance().initApplication(application)
        val baseData = AppBaseData(BsuApplication.getInstance().myContext!!)
        baseData.saveBaseData(appId, flavorChannel) //存储appid、channel id等基础信息
        return globalConfiguration
    }
}
