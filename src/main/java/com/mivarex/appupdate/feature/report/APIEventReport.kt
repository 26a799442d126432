/*
 * Sends one event report through NetApi, combining device and app details and the network state
 * with the caller's event type, message and extra code; the response message is only logged or the
 * error's stack trace printed, and nothing returns to the caller.
 */
package com.mivarex.appupdate.feature.report

import android.content.Context

import com.mivarex.appupdate.data.AppBaseData
import com.mivarex.appupdate.data.model.RequestAPIEventReportModel
import com.mivarex.appupdate.main.BsuApplication
import com.mivarex.appupdate.utils.NetTypeUtils
import com.mivarex.appupdate.utils.RxUtils
import com.mivarex.appupdate.utils.logutils.LogUtils
import com.mivarex.appupdate.utils.netutils.NetApi

object APIEventReport {

    /**
     * A new AppBaseData is built on every access, so report creates one for each getter call it
     * makes.
     */
    private val appBaseData: AppBaseData
        get() = AppBaseData(appContext)

    private val appContext: Context
        get() = BsuApplication.getInstance().myContext!!

    /**
     * 事件上报
     */
    fun report(eventType: Int, eventMsg: String = "", extra: Int = 0) {

        // Each !! throws NullPointerException before any request is sent if the context or that
        // AppBaseData value is null.
        NetApi.apiEventReport(
            RequestAPIEventReportModel(
                appBaseData.getDeviceId()!!, appBaseData.getAndroidId()!!,
                appBaseData.getVersionCode()!!, appBaseData.getVersionName()!!,
                NetTypeUtils.getNetworkState(appContext), appBaseData.getPhoneModel(),
                appBaseData.getPhoneVersion(), appBaseData.getReleaseChannel(),
                eventType, eventMsg, extra)
        ).compose(RxUtils.applyAsyncIOScheduler())
            .subscribe({ responseAPIEventReportModel ->
                LogUtils.log(
                    responseAPIEventReportModel.Message!!,
                    "i", APIEventReport::class.java.name
                )
            }, { throwable ->
                throwable.printStackTrace()
            })
    }
}
