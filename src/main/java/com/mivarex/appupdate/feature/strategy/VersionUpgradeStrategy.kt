/*
 * Runs the client side of an app upgrade once a version check response is in hand, choosing
 * between showing the upgrade screen, reusing a downloaded APK and downloading first. initStrategy
 * stores the response and the derived APK name and path in companion fields shared by all
 * instances. It must run before startUpgradeStrategy, startDownload or the Wi-Fi receiver, which
 * all read those fields. startUpgradeStrategy applies UpgradeDialogStrategy limits to
 * system-triggered NORMAL upgrades, then checkStrategy either opens VersionUpgradeActivity or
 * downloads over Wi-Fi. Opening is gated by stored flags and by whether the app is in the
 * foreground.
 */
package com.mivarex.appupdate.feature.strategy

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import com.mivarex.appupdate.data.model.ResponseApkUpgradeModel
import com.mivarex.appupdate.enums.ApkDownloadType
import com.mivarex.appupdate.enums.VersionUpgradeType
import com.mivarex.appupdate.feature.upgrade.VersionUpgradeActivity
import com.mivarex.appupdate.main.BsuApplication
import com.mivarex.appupdate.main.BsuSpace
import com.mivarex.appupdate.utils.ApkCheckUtils
import com.mivarex.appupdate.utils.AppStateUtils
import com.mivarex.appupdate.utils.DefineUtils
import com.mivarex.appupdate.utils.FileUtil
import com.mivarex.appupdate.utils.NetTypeUtils
import com.mivarex.appupdate.utils.SharedPrefUtils
import com.mivarex.appupdate.utils.downloadandinstall.DownloadApkHelper
import com.mivarex.appupdate.utils.downloadandinstall.DownloadStateListener
import com.mivarex.appupdate.utils.logutils.LogUtils

/**
 * How this lib work in logial:
 * 1. check version
 * 2. check strategy, decise whether show dialog or not
 * 3. check last apk file whether is exists or not
 * 4. check last apk file md5
 * 5. start download
 * 6. when the new apk is finished, show the upgrade dialog
 * 7. If net is wifi and background download is open or preDownload is BEFOREHAND_DOWNLOAD, then startDownload
 */
class VersionUpgradeStrategy {

    /**
     * Held at class level, so the latest initStrategy call wins for every instance; the fields
     * stay null or empty until then.
     */
    companion object {
        private val TAG: String = VersionUpgradeStrategy::class.java.name
        private var responseData: ResponseApkUpgradeModel? = null
        private var versionUpgradeStrategy: VersionUpgradeStrategy? = null
        private var checkType : Boolean = false // true:check by user, false: check by system
        private var APK_PATH: String = ""
        private var APK_NAME: String = ""
    }

    private fun checkNewApk(apkMd5: String, apkSize: Long):Boolean{
        return ApkCheckUtils.checkNewApk(APK_PATH, apkMd5, apkSize)
    }

    private fun checkStrategy() {

        // Only FORCE and NORMAL are handled; any other upgrade type does nothing.
        when(responseData!!.Strategy.UpgradeType){
            // Forced upgrades go straight to the dialog without checking for a downloaded file.
            VersionUpgradeType.FORCE.type-> {
                // show upgrade dialog
                showUpgradeDialog()
            }

            VersionUpgradeType.NORMAL.type -> {
                // check md5
                val checkNewApkResult = if (FileUtil.fileIsExists(APK_PATH)) {
                    checkNewApk(responseData!!.Package.ApkMd5!!, responseData!!.Package.ApkSize!!)
                } else {
                    false
                }

                // check apk is exists or not
                when {
                    checkNewApkResult -> {
                        showUpgradeDialog()
                    }

                    !checkNewApkResult -> { // download
                        // Off Wi-Fi nothing is downloaded here and the dialog is shown at once.
                        val netIsWifi = NetTypeUtils.getNetworkState(appContext) == NetTypeUtils.NETWORK_WIFI
                        when {
                            netIsWifi -> {
                                // is or not background download
                                val backgroundDownloadSwitchOpen = BsuSpace.getBackgroundDownloadOnWifiState(appContext)
                                // Downloading happens when either the background-download switch
                                // is on or the server sets PreDownload to BEFOREHAND_DOWNLOAD.
                                // With both off, the dialog is shown instead.
                                val needDownloadForce = responseData!!.Strategy.PreDownload == ApkDownloadType.BEFOREHAND_DOWNLOAD.type
                                val needStartDownload = when {
                                    // download silent, because user has open the switch
                                    // wifi on, open switch
                                    backgroundDownloadSwitchOpen -> {
                                        true
                                    }
                                    // wifi on, switch closed, but download beforehand is required
                                    !backgroundDownloadSwitchOpen && needDownloadForce -> {
                                        true
                                    }
                                    // not need silent just show dialog
                                    !backgroundDownloadSwitchOpen && !needDownloadForce -> {
                                        false
                                    }
                                    else -> false
                                }
                                // startDownload(false, true) saves the APK without installing it
                                // and shows the dialog only after the download succeeds.
                                if (needStartDownload) {
                                    // start download
                                    startDownload(false, true)
                                } else {
                                    showUpgradeDialog()
                                }
                            }


                            !netIsWifi -> {
                                showUpgradeDialog()
                            }

                        }
                    }
                }

            }
        }
    }

    private val appContext: Context
        get() = BsuApplication.getInstance().myContext!!

    private fun showUpgradeDialog() {
        // A stored false here suppresses the dialog on every path, including forced upgrades and
        // the post-download callback.
        if (!SharedPrefUtils.getInstance(appContext).getBoolean("allow_show_dialog_or_not")) {
            return
        }

        // When the outside flag is false and AppStateUtils.isHome() holds, the screen opens
        // immediately, skipping the background check below.
        if (!SharedPrefUtils.getInstance(appContext).getBoolean("show_dialog_outside_or_not") && AppStateUtils.isHome()) {
            // on home, pop the dialog
            show()
            return
        }
        // In the foreground the screen opens now; in the background a one-shot lifecycle callback
        // waits for the next activity start.
        if (!BsuApplication.getInstance().isApplicationBroughtToBackground(appContext)) {
            show() // only show dialog inside app activity
        } else {
            BsuApplication.getInstance().myApplication!!.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityPaused(activity: Activity) {
                    LogUtils.log("onActivityPaused", "e")
                }

                // Opening on start rather than resume shows the screen as soon as any activity of
                // this app starts again.
                override fun onActivityStarted(activity: Activity) {
                    LogUtils.log("onActivityStarted", "e")
                    show() // when on other app, need show dialog if finish event is receive
                    // unregister, otherwise the dialog would be shown on every activity start
                    BsuApplication.getInstance().myApplication!!
                            .unregisterActivityLifecycleCallbacks(this)
                }

                override fun onActivityResumed(activity: Activity) {
                    LogUtils.log("onActivityResumed", "e")
                }

                override fun onActivityStopped(activity: Activity) {}

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    LogUtils.log("onActivityCreated", "e")
                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                    LogUtils.log("onActivitySaveInstanceState", "e")
                }

                override fun onActivityDestroyed(activity: Activity) {
                    LogUtils.log("onActivityDestroyed", "e")
                }
            })
        }
    }

    // open the upgrade activity
    private fun show() {
        val intent = Intent(appContext, VersionUpgradeActivity::class.java)
        intent.putExtra("response_data", responseData)
        intent.putExtra("upgrade_apk_path", APK_PATH)
        intent.putExtra("upgrade_apk_name", APK_NAME)
        intent.putExtra("", 1)
        // NEW_TASK is required when an activity is started from a context that is not an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        appContext.startActivity(intent)
    }

    /**
     * Creates the shared instance on the first call and returns it. Every call overwrites the
     * stored response, APK name and path, and the user-check flag.
     */
    fun initStrategy(resData: ResponseApkUpgradeModel, checkByHand:Boolean): VersionUpgradeStrategy{
        if (versionUpgradeStrategy==null){
            versionUpgradeStrategy = VersionUpgradeStrategy()
        }

        responseData = resData
        // The name joins package and version name, e.g. package pkg and version 2.1 give
        // pkg_2.1.apk, so a download for another version name sits at a different path.
        APK_NAME = appContext.packageName + "_" + resData.Package.VersionName +".apk"
        APK_PATH = DefineUtils.APK_SAVE_PATH + APK_NAME
        LogUtils.log(APK_NAME, "e")
        LogUtils.log(APK_PATH, "e")
        checkType = checkByHand
        return versionUpgradeStrategy!!
    }

    /**
     * Entry point after initStrategy; without a stored response it only logs.
     */
    fun startUpgradeStrategy(){
        if (responseData == null) {
            LogUtils.log("responseData can not null", "e")
            return
        }

        // cancel update strategy not work for forceUpdate
        if (responseData!!.Strategy.UpgradeType== VersionUpgradeType.NORMAL.type) {
            if (!checkType) {
                // A true result may already have recorded a show in preferences, even if
                // checkStrategy then downloads first or the allow flag suppresses the dialog.
                if (!UpgradeDialogStrategy().showDialogOrNot(responseData!!)) {
                    LogUtils.log("Check show dialog strategy success,do not show it", "i")
                    return
                }
            }
        }

        checkStrategy()
    }

    fun registerWifiChangedReceiver() {
        // Registered for three actions but acts only on NETWORK_STATE_CHANGED_ACTION; the other
        // broadcasts are ignored.
        val mWifiReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                    val wifiManager = appContext.applicationContext
                            .getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val wifiState = wifiManager.wifiState
                    // Requires both Wi-Fi enabled and the current network reported as Wi-Fi, so an
                    // enabled radio alone does not start a download.
                    if (wifiState == WifiManager.WIFI_STATE_ENABLED &&
                            NetTypeUtils.getNetworkState(appContext) == NetTypeUtils.NETWORK_WIFI) {
                        // Start download and install, no need to show the dialog
                        startDownload(true, false)
                        // Unregistering after the first qualifying event keeps later network
                        // changes from starting another download. Until then the receiver stays
                        // registered.
                        appContext.unregisterReceiver(this)
                    }
                }
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        appContext.registerReceiver(mWifiReceiver, intentFilter)
    }

    /**
     * Configures a DownloadApkHelper from the stored response and ends the chain with
     * useBreakPoint. The MD5 is passed only when the APK is to be installed, otherwise an empty
     * string. With both flags left false, nothing is installed or shown afterwards.
     */
    fun startDownload(needInstallApk: Boolean = false, needShowUpgradeDialog: Boolean = false) {
        DownloadApkHelper().setUrl(responseData!!.Package.ApkUrl!!)
                .setApkName(APK_NAME)
                .setApkPath(APK_PATH)
                .setApkSize(responseData!!.Package.ApkSize!!)
                .setNewAPkVersionName(responseData!!.Package.VersionCode)
                .setShowTitleTipsOrNot(false)
                .setInstallApkOrNot(needInstallApk)
                .setApkMD5(if (needInstallApk) responseData!!.Package.ApkMd5!! else "")
                .setOnDownloadStateListener(object : DownloadStateListener {
                    // Only callers passing needShowUpgradeDialog = true, as checkStrategy does,
                    // get the upgrade screen after a successful download.
                    override fun onSuccess() {
                        if (needShowUpgradeDialog) {
                            showUpgradeDialog()
                        }
                    }

                    override fun onProgress(progress: Int) {
                        LogUtils.log("download onProgress")
                    }

                    override fun onCanceled() {
                        LogUtils.log("download canceled")
                    }

                    override fun onPaused() {
                        LogUtils.log("download paused")
                    }

                    // Failures, cancels and pauses are only logged; this listener starts no dialog
                    // or retry.
                    override fun onFailed(type: Int) {
                        LogUtils.log("download failed")
                    }
                })
                .useBreakPoint()
    }
}
