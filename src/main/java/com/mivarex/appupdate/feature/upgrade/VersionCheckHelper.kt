/*
 * Checks a server for an upgrade package and reports the outcome through a VersionCheckListener.
 * checkUpgradeWithCallBack is the entry point: an automatic check with no network waits for a
 * network receiver to call it again once Wi-Fi or mobile data appears, otherwise it sends device
 * and app details through NetApi.checkVersion. A response that passes hasUpgradeOrNot may be
 * handed to initStrategy, which runs StrategyConsumer on an IO timer. appContext and appBaseData
 * are read from BsuApplication on every access, so BsUpgrade.init must run first or the non-null
 * assertions throw.
 */
package com.mivarex.appupdate.feature.upgrade

import android.content.Context

import com.mivarex.appupdate.data.AppBaseData
import com.mivarex.appupdate.data.model.RequestApkUpgradeModel
import com.mivarex.appupdate.data.model.ResponseApkUpgradeModel
import com.mivarex.appupdate.enums.NetWorkType
import com.mivarex.appupdate.helper.NetWorkReceiverHelper
import com.mivarex.appupdate.helper.NetWorkState
import com.mivarex.appupdate.main.BsuApplication
import com.mivarex.appupdate.utils.NetTypeUtils
import com.mivarex.appupdate.utils.RxUtils
import com.mivarex.appupdate.utils.SharedPrefUtils
import com.mivarex.appupdate.utils.ToastUtil
import com.mivarex.appupdate.utils.logutils.LogUtils
import com.mivarex.appupdate.utils.netutils.NetApi
import com.mivarex.appupdate.utils.netutils.response.ApiResponse

import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class VersionCheckHelper {

    /**
     * Type code checked by registerMyReceiver; only this value makes a network callback run the
     * check again.
     */
    private val CHECK_UPGRADE_WITH_CALL_BACK = 2

    /**
     * A new AppBaseData is built on each read, so building the request below creates several
     * instances.
     */
    private val appBaseData: AppBaseData
        get() = AppBaseData(appContext)

    private val appContext: Context
        get() = BsuApplication.getInstance().myContext!!

    /**
     * True only when the URL, version name and MD5 are non-empty and the size is positive; for
     * example ApkSize 0 gives false, and the listener then gets "No upgrade package".
     */
    private fun hasUpgradeOrNot(resData: ResponseApkUpgradeModel): Boolean { //有升级包
        if (resData.Package.ApkUrl == null || resData.Package.ApkUrl.isEmpty())
            return false
        if (resData.Package.VersionName.isEmpty())
            return false
        if (resData.Package.ApkSize == null || resData.Package.ApkSize!! <= 0)
            return false
        if (resData.Package.ApkMd5 == null || resData.Package.ApkMd5.isEmpty())
            return false
        return true
    }

    private fun initStrategy(delayTime: Long, data: ResponseApkUpgradeModel,
                             checkByHand: Boolean) { //延时启动策略
        // Manual checks fire at once (0 ms); automatic ones wait delayTime, for example the 5000
        // ms that setDelay can store.
        Single.timer( if (checkByHand) 0 else delayTime,TimeUnit.MILLISECONDS )
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(StrategyConsumer(data, checkByHand) , Consumer {
                // Only logged: the caller has already told the listener true before this timer
                // runs.
                showLog("Start version check error", "i")
            })
    }

    /**
     * The defaults matter only for callers that leave them out; the one call here passes all four
     * values.
     */
    private fun registerMyReceiver(type: Int,
                                   checkByHand: Boolean = false,
                                   versionCheckListener: VersionCheckListener? = null,
                                   doUpgradeTaskOrNot: Boolean = true) {
        NetWorkReceiverHelper().registerNetWorkChangeReceiver(object : NetWorkState {
            override fun onWifi() {
                if(type == CHECK_UPGRADE_WITH_CALL_BACK) {
                    // The listener is asserted non-null; the only caller passes the listener it
                    // was given.
                    checkUpgradeWithCallBack(checkByHand, versionCheckListener!!, doUpgradeTaskOrNot)
                }
            }


            override fun onMobile() {
                if(type == CHECK_UPGRADE_WITH_CALL_BACK) {
                    checkUpgradeWithCallBack(checkByHand, versionCheckListener!!, doUpgradeTaskOrNot)
                }
            }

        })
    }


    private fun showLog(content: String, level: String) {
        LogUtils.log(content,level,this::class.java.name)
    }

    fun checkUpgradeWithCallBack(checkByHand: Boolean = false,
                                 versionCheckListener: VersionCheckListener,
                                 doUpgradeTaskOrNot: Boolean = true) {
        //判断网络
        if(NetTypeUtils.getNetworkState(appContext) ==
            NetWorkType.NO_NET_WORK.type) { //无网络
            // A manual check with no network does not wait and goes straight on to the request.
            if(!checkByHand) { //不是手动检测时，无网络  监听网络变化
                registerMyReceiver(CHECK_UPGRADE_WITH_CALL_BACK,
                    checkByHand, versionCheckListener ,doUpgradeTaskOrNot)
                return
            }
        }
        // The network state is read again here and sent as part of the request.
        NetApi.checkVersion(RequestApkUpgradeModel(appBaseData.getDeviceId()!!, appBaseData.getVersionCode()!!,
            appBaseData.getVersionName()!!, NetTypeUtils.getNetworkState(appContext),
            appBaseData.getPhoneModel(), appBaseData.getPhoneVersion(), appBaseData.getAndroidId(),
            appBaseData.getReleaseChannel()))
            .compose(RxUtils.applyAsyncIOScheduler())
            .subscribe(Consumer<ApiResponse<ResponseApkUpgradeModel>> { response ->
            if (response.Data != null) {
                //处理返回结果
                if (hasUpgradeOrNot(response.Data)) { //有升级包

                    // A manual check always schedules the strategy, whatever doUpgradeTaskOrNot
                    // says.
                    if(checkByHand) {
                        initStrategy(SharedPrefUtils.getInstance(appContext).getLong("show_dialog_delay_time") ,
                            response.Data , checkByHand)
                        // The listener hears true right after scheduling, before the timer fires.
                        versionCheckListener.onCheckComplete(true, response.Data.Package.VersionName )
                        return@Consumer
                    }

                    if(doUpgradeTaskOrNot) {
                        initStrategy(SharedPrefUtils.getInstance(appContext).getLong("show_dialog_delay_time") ,
                            response.Data , checkByHand)
                        versionCheckListener.onCheckComplete(true, response.Data.Package.VersionName )
                    }else {
                        versionCheckListener.onCheckComplete(true, response.Data.Package.VersionName)
                    }

                } else { //没有升级包
                    versionCheckListener.onCheckComplete(false, "No upgrade package")
                    if(checkByHand) {
                        // The toast is shown only when the user started the check by hand.
                        ToastUtil.showShort(appContext, "已是最新版本")
                    }
                }
            } else { //返回结果为空
                versionCheckListener.onCheckComplete(false, "No response data.")
                showLog("No response data.","e")
            }
        } , Consumer {
            // Request errors are logged and reported to the listener as "no upgrade".
            it.printStackTrace() //请求错误
            showLog("Please check the network.","e")
            versionCheckListener.onCheckComplete(false, "Please check the network.")
        })
    }
}
