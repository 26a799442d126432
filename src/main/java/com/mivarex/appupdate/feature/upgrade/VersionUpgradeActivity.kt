/*
 * Runs the upgrade flow for one app update. It reads the apk name, the apk path and the server
 * response from the launching intent, then shows either an upgrade prompt or a no-network prompt.
 * Confirming the prompt runs startUpgradeTask, which installs a downloaded package that passes the
 * MD5 and size check, or else starts a download, asking first when not on Wi-Fi. Forced upgrades
 * keep the activity open behind a progress dialog and exit the process on cancel; normal upgrades
 * finish the activity and download with only a toast. isOnloading is shared by all paths so only
 * one download runs at a time.
 */
package com.mivarex.appupdate.feature.upgrade

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import com.mivarex.appupdate.R
import com.mivarex.appupdate.data.model.ResponseApkUpgradeModel
import com.mivarex.appupdate.enums.NetWorkType
import com.mivarex.appupdate.enums.UpgradeErrorTypes
import com.mivarex.appupdate.enums.VersionUpgradeType
import com.mivarex.appupdate.feature.strategy.VersionUpgradeStrategy
import com.mivarex.appupdate.helper.NetWorkReceiverHelper
import com.mivarex.appupdate.helper.NetWorkState
import com.mivarex.appupdate.utils.ApkCheckUtils
import com.mivarex.appupdate.utils.DeviceUtils
import com.mivarex.appupdate.utils.FileUtil
import com.mivarex.appupdate.utils.NetTypeUtils
import com.mivarex.appupdate.utils.SharedPrefUtils
import com.mivarex.appupdate.utils.ToastUtil
import com.mivarex.appupdate.utils.downloadandinstall.DownloadApkHelper
import com.mivarex.appupdate.utils.downloadandinstall.DownloadStateListener
import com.mivarex.appupdate.utils.downloadandinstall.InstallApkHelper
import com.mivarex.appupdate.utils.logutils.LogUtils
import com.mivarex.appupdate.view.NoNetWorkTipsDialog
import com.mivarex.appupdate.view.NoWifiTipsDialog
import com.mivarex.appupdate.view.ProgressDialog
import com.mivarex.appupdate.view.UpgradeTipsDialog
import com.google.gson.Gson
import java.io.File
import kotlin.system.exitProcess

/**
 * Holds the dialogs and download state for a single upgrade; every path reads responseData, so
 * intBaseData must run before any dialog or download.
 */
class VersionUpgradeActivity : Activity() {
    /**
     * Filled only in intBaseData; the many !! reads after that assume the intent carried a
     * response.
     */
    private var responseData: ResponseApkUpgradeModel? = null
    private var upgradeDialog: UpgradeTipsDialog? = null
    private var noNetWorkTipsDialog:NoNetWorkTipsDialog?=null
    private var noWifiTipsDialog:NoWifiTipsDialog?=null
    /**
     * Set from required intent extras; apkPath is both where a finished download is checked and
     * where a new one is written.
     */
    private var apkName = ""
    private var apkPath = ""
    /**
     * Selectors for registerMyReceiver: ALL reacts to Wi-Fi and mobile, WIFI reacts only to Wi-Fi.
     */
    private val NET_WORK_TYPE_ALL=1
    private val NET_WORK_TYPE_WIFI=2
    /**
     * Guard read by downLoadApk. Set when a download starts and cleared by the failure, cancel,
     * pause and success callbacks, so a later retry can pass the guard.
     */
    var isOnloading = false
    /**
     * Created lazily by initProgress and used only on forced downloads; onKeyDown checks whether
     * it is showing.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * 确认并发起升级
     */
    private fun startUpgradeTask(){
        // Example: a normal upgrade whose file exists with matching MD5 and size finishes the
        // activity and then installs; if the file is missing on Wi-Fi, it downloads with a toast
        // and finishes.
        val isFileExists = FileUtil.fileIsExists(apkPath)
        when {
            isFileExists -> //已有下载好的安装包
            {
                // Both the MD5 and the size from the response must match the file at apkPath.
                val isExistsNewAPk = checkNewApk(responseData!!.Package.ApkMd5!!,responseData!!.Package.ApkSize!!)
                if(isExistsNewAPk){
                    // A forced upgrade keeps the activity and its dialog up during install; only a
                    // normal upgrade finishes first.
                    if (responseData!!.Strategy.UpgradeType!=VersionUpgradeType.FORCE.type){
                        dismissUpgradeTipsDialog(isFinishActivity =  true)
                    }
                    /*************************************用于升级安装*/
                    InstallApkHelper.installPackage(apkPath)
                }else if(!isExistsNewAPk){
                    // 已有的安装包校验不通过，删除后重新走下载流程
                    File(apkPath).delete()
                    // After the delete, the re-run sees no file and takes the download branch
                    // below.
                    startUpgradeTask()
                    dismissUpgradeTipsDialog()
                }
            }

            // Upgrade types other than FORCE and NORMAL start nothing in this branch.
            !isFileExists -> // 无跟新的安装包
            {
                dismissUpgradeTipsDialog()
                // Forced downloads pass true to show the progress dialog and keep the activity;
                // normal downloads show a toast and finish.
                if(NetTypeUtils.getNetworkState(this)==NetWorkType.WIFI.type){//当前网络是wifi，则直接更新
                    if (responseData!!.Strategy.UpgradeType==VersionUpgradeType.FORCE.type){
                        /*************************************用于不弹NoWifiTipsDialog下载升级包*/
                        downLoadApk(true)
                        isOnloading=true
                    }else if (responseData?.Strategy!!.UpgradeType==VersionUpgradeType.NORMAL.type){
                        /*************************************用于不弹NoWifiTipsDialog下载升级包*/
                        downLoadApk()
                        dismissUpgradeTipsDialog(isFinishActivity = true)
                        isOnloading=true
                    }
                }else{
                    // The stored flag is true until the user confirms the no-Wi-Fi prompt once,
                    // and showUpgradeDialog sets it true again for each new version name.
                    val couldNoWifiDialogShow = couldShowNoWifiTipsDialog()
                    // 等待Wifi的提示弹窗
                    when{
                        couldNoWifiDialogShow->{
                            showNoWifiTipsDialog()
                        }

                        !couldNoWifiDialogShow->{
                            if (responseData?.Strategy!!.UpgradeType==VersionUpgradeType.FORCE.type){
                                /*************************************用于不弹NoWifiTipsDialog下载升级包*/
                                downLoadApk(true)
                                isOnloading=true
                            }else if (responseData?.Strategy!!.UpgradeType==VersionUpgradeType.NORMAL.type){
                                /*************************************用于不弹NoWifiTipsDialog下载升级包*/
                                downLoadApk()
                                dismissUpgradeTipsDialog(true)
                                isOnloading=true
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks before downloading on a non-Wi-Fi network. The cancel label depends on whether the
     * upgrade is forced.
     */
    internal fun showNoWifiTipsDialog(){
        noWifiTipsDialog = NoWifiTipsDialog(this)
            .setApkSize(ApkCheckUtils.getApkSize(responseData!!.Package.ApkSize!!).toString())
            .setCancelButtonText(if (responseData?.Strategy!!.UpgradeType==VersionUpgradeType.FORCE.type) "下次再说" else "等待WIFI")
    noWifiTipsDialog!!
            .setCancelableClickListener (View.OnClickListener {
                    // Cancelling a forced upgrade exits the whole process, because the app may not
                    // run without updating.
                    if (responseData!!.Strategy.UpgradeType==VersionUpgradeType.FORCE.type) {
                        dismissUpgradeTipsDialog(isFinishActivity = true,isExitApp = true)
                    }else{
                        // A normal upgrade hands waiting for Wi-Fi to the strategy's receiver,
                        // then finishes this activity.
                        val init = VersionUpgradeStrategy().initStrategy(responseData!!,false)
                        init.registerWifiChangedReceiver()
                        dismissUpgradeTipsDialog(isFinishActivity = true)
                    }
                    noWifiTipsDialog!!.dismiss()
            })
            .setConfirmClickListener (View.OnClickListener {
                    // Clears the flag so later non-Wi-Fi downloads go ahead without asking, until
                    // a new version resets it in showUpgradeDialog.
                    setNoWifiTipsDialogTag(false)
                    if (responseData!!.Strategy.UpgradeType==VersionUpgradeType.FORCE.type) {
                        /*************************************用户主动点击不在wifi下提示 下载升级包*/
                        downLoadApk(true)
                    }else{
                        downLoadApk()
                        dismissUpgradeTipsDialog(true)
                    }
                    isOnloading = true
                    noWifiTipsDialog!!.dismiss()
                    dismissUpgradeTipsDialog()

            }).show()
    }

    /**
     * Stores the flag read by couldShowNoWifiTipsDialog.
     */
    private fun setNoWifiTipsDialogTag(bl:Boolean){
        spHelper().put("has_show_no_wifi_tips_dialog",bl)
    }
    internal fun couldShowNoWifiTipsDialog():Boolean{
        return spHelper().getBoolean("has_show_no_wifi_tips_dialog")
    }

    /**
     * Registers a network listener that starts the download when a suitable connection appears.
     * showProgressOrNot is passed through to downLoadApk, and isFinishActivity finishes the
     * activity afterwards.
     */
    private fun registerMyReceiver(NET_WORK_TYPE:Int, showProgressOrNot:Boolean = false,isFinishActivity:Boolean=false){
        val netWorkReceiver = NetWorkReceiverHelper()
        netWorkReceiver.registerNetWorkChangeReceiver(object : NetWorkState {
            override fun onWifi() {
                when(NET_WORK_TYPE){
                    NET_WORK_TYPE_ALL ->{
                        downLoadApk(showProgressOrNot)
                        isOnloading = true
                        // In ALL mode this assumes showNoNetWorkDialog has already created
                        // noNetWorkTipsDialog.
                        noNetWorkTipsDialog!!.dismiss()
                    }
                    NET_WORK_TYPE_WIFI ->{
                        noWifiTipsDialog?.dismiss()
                        downLoadApk(showProgressOrNot)
                        isOnloading = true
                    }
                }
                if(isFinishActivity){
                    dismissUpgradeTipsDialog(isFinishActivity = true)
                }
            }
            override fun onMobile() {
                // Mobile data resumes only the no-network case; a Wi-Fi wait ignores it.
                if(NET_WORK_TYPE==NET_WORK_TYPE_ALL ){
                    downLoadApk(showProgressOrNot)
                    isOnloading = true
                    noNetWorkTipsDialog!!.dismiss()
                }
                if(isFinishActivity){
                    dismissUpgradeTipsDialog(isFinishActivity = true)
                }
            }

        })
    }
    /**
     * Registers the any-network listener first, so the download can resume by itself while the
     * dialog is shown, or when the user taps retry.
     */
    private fun showNoNetWorkDialog(showProgressOrNot: Boolean,isFinishActivity: Boolean=false){
        registerMyReceiver(NET_WORK_TYPE_ALL,showProgressOrNot,isFinishActivity)
        noNetWorkTipsDialog = NoNetWorkTipsDialog(this)
        noNetWorkTipsDialog!!
            .setRetryClickListener (View.OnClickListener {
                    // Retry passes false for tips, so no start toast appears.
                    downLoadApk(showProgressOrNot,false)
                    isOnloading = true
                    noNetWorkTipsDialog!!.cancel()
            })
        noNetWorkTipsDialog!!.show()
    }
    private fun spHelper() = SharedPrefUtils.getInstance(this)
    /**
     * Reuses one ProgressDialog and shows it only if it is not already showing, so repeated forced
     * downloads don't stack dialogs.
     */
    private fun initProgress(){
        if (progressDialog==null) {
            progressDialog = ProgressDialog(this)
        }
        if (!progressDialog!!.isShowing) {
            progressDialog!!.show()
        }
    }


    /**
     * showProgressOrNot marks a forced download: it shows the progress dialog and also makes a
     * failure finish the activity through dismissProDialog. Otherwise a start toast is shown
     * unless showTipsOrNot is false.
     */
    private fun downLoadApk(showProgressOrNot: Boolean=false,showTipsOrNot:Boolean=true){
        // Drops the call while a download is running; every callback that ends a download clears
        // the flag.
        if (isOnloading) return
        isOnloading = true
        if (showProgressOrNot){//强制更新
            initProgress()
        }else if(showTipsOrNot){
            ToastUtil.showShort(this, "开始下载更新资源.")
        }
        DownloadApkHelper()
            .setUrl(responseData!!.Package.ApkUrl!!)
            .setApkName(apkName)
            .setApkPath(apkPath)
            .setApkSize(responseData!!.Package.ApkSize!!)
            .setApkMD5(responseData!!.Package.ApkMd5!!)
            .setNewAPkVersionName(responseData!!.Package.VersionCode)
            .setShowTitleTipsOrNot(true)
            .setNeedProgress(showProgressOrNot)
            .setInstallApkOrNot(true)
            .setNeedResultOrNot(!showProgressOrNot)
            .setResData(Gson().toJson(responseData!!))
            .setOnDownloadStateListener(
                object : DownloadStateListener {
                    // isOnloading is cleared first, so the retry calls in the network cases below
                    // get past the guard.
                    override fun onFailed(type: Int) {
                        isOnloading = false
                        LogUtils.log("onFailed", VersionUpgradeActivity::class.java.name)
                        when(type){
                            UpgradeErrorTypes.DOWNLOAD_RESOURCE_IS_NULL.type->{
                                // showProgressOrNot is passed as dismissProDialog's finish flag,
                                // so a failed forced download also finishes the activity.
                                dismissProDialog(showProgressOrNot)
                                ToastUtil.showShort(this@VersionUpgradeActivity,"下载前包大小校验失败")
                            }
                            UpgradeErrorTypes.START_INSTALL_FAILED.type->{
                                dismissProDialog(showProgressOrNot)
                                ToastUtil.showShort(this@VersionUpgradeActivity,"新版本安装包校验异常")
                            }
                            UpgradeErrorTypes.COMPLETE_RENAME_ERROR.type->{
                                dismissProDialog(showProgressOrNot)
                                ToastUtil.showShort(this@VersionUpgradeActivity,"新版本安装包校验异常")
                            }
                            UpgradeErrorTypes.EMPTY_NET_WORK_ERROR.type ->{
                                // The dialog is created through runOnUiThread, so it runs on the
                                // main thread whatever thread delivers the failure.
                                runOnUiThread{
                                    showNoNetWorkDialog(showProgressOrNot)
                                }
                            }
                            UpgradeErrorTypes.NET_WORK_NO_WIFI.type ->{
                                // Waits for Wi-Fi in the background, then either asks the user or,
                                // if the prompt was turned off, retries on the current network at
                                // once.
                                registerMyReceiver(NET_WORK_TYPE_WIFI,showProgressOrNot)
                                if (couldShowNoWifiTipsDialog()){
                                     showNoWifiTipsDialog()
                                 }else{
                                    downLoadApk(showProgressOrNot)
                                    isOnloading = true
                                }
                            }
                        }

                    }

                    override fun onSuccess() {
                        // For a forced upgrade the prompt is rebuilt, so confirming it again
                        // reaches startUpgradeTask, which now finds the file and installs it.
                        if(showProgressOrNot){
                            progressDialog?.dismiss()
                            initUpgradeDialog()
                        }
                        LogUtils.log("New apk download success.","i", VersionUpgradeActivity::class.java.name)
                        isOnloading = false
                    }


                    override fun onProgress(progress: Int) {
                        if(showProgressOrNot){
                            // Values of 100 or more are clamped to 100, and the dialog closes
                            // after a 1000 ms delay so the full bar stays visible.
                            if (progress>=100){
                                runOnUiThread{
                                    progressDialog!!.setProgressValue(100.toString())
                                    progressDialog!!.upgradeProgressBar(100)
                                    window.decorView.postDelayed({ progressDialog?.dismiss() }, 1000)
                                }
                            }else{
                                // Dialog updates go through runOnUiThread so they run on the main
                                // thread.
                                runOnUiThread{
                                    progressDialog!!.setProgressValue(progress.toString())
                                    progressDialog!!.upgradeProgressBar(progress)
                                }
                            }
                        }
                    }

                    override fun onCanceled() {
                        isOnloading = false
                        LogUtils.log("onCanceled", VersionUpgradeActivity::class.java.name)
                    }

                    override fun onPaused() {
                        isOnloading = false
                        LogUtils.log("onPaused", VersionUpgradeActivity::class.java.name)
                    }
                }).useBreakPoint()

    }
    /**
     * Returns true only when ApkCheckUtils accepts the file at apkPath for the given MD5 and size.
     */
    private fun checkNewApk(apkMd5:String,apkSize:Long):Boolean{
        return ApkCheckUtils.checkNewApk(apkPath,apkMd5,apkSize)
    }

    /**
     * Cancels the upgrade prompt if there is one. It can also finish the activity and, when
     * isExitApp is set, ends the process with status 0 after the finish request.
     */
    private fun dismissUpgradeTipsDialog(isFinishActivity:Boolean = false,isExitApp:Boolean=false) {
        if(upgradeDialog!=null){
            upgradeDialog?.cancel()
        }
        if(isFinishActivity){
            this@VersionUpgradeActivity.finish()
        }
        if(isExitApp ){
            exitProcess(0)
        }
    }
    /**
     * Callers pass showProgressOrNot here, so only a forced download's failure finishes the
     * activity.
     */
    internal fun dismissProDialog(isFinishActivity: Boolean) {
        if(progressDialog!=null){
            progressDialog?.dismiss()
        }
        if(isFinishActivity){
            dismissUpgradeTipsDialog(isFinishActivity = true)
        }
    }
    private fun intBaseData(intent: Intent) {
        // Both extras are required; a missing one throws at the !! before any dialog appears.
        apkName = intent.getStringExtra("upgrade_apk_name")!!
        apkPath = intent.getStringExtra("upgrade_apk_path")!!

        // Mode 1, also the default when the extra is missing, gets the response as a Serializable.
        // Mode 3 gets it as a JSON string; any other value shows nothing.
        if (intent.getIntExtra("",1)==1){
            // 升级提示弹窗
            responseData = intent.getSerializableExtra("response_data") as ResponseApkUpgradeModel
            showUpgradeDialog()
        } else if (intent.getIntExtra("",1)==3){
            // 无网络提示弹窗
            responseData = Gson().fromJson(intent.getStringExtra("response_data"),ResponseApkUpgradeModel::class.java)
            // In mode 3 no download is running yet. The no-network dialog finishes the activity
            // once a connection appears and the download starts.
            showNoNetWorkDialog(false,true)
        }

    }
    override fun onDestroy() {
        super.onDestroy()
        LogUtils.log("activity finish","w")
    }
    override fun onConfigurationChanged(newConfig: Configuration?) {
        // Hides the title image in landscape and shows it again in portrait, only while the prompt
        // is showing.
        if (newConfig!!.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (upgradeDialog!=null) {
                if (upgradeDialog!!.isShowing) {
                    val gifImg = upgradeDialog!!.findViewById<ImageView>(R.id.img_title_gif)
                    gifImg.visibility = View.GONE
                }
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (upgradeDialog!=null) {
                if (upgradeDialog!!.isShowing) {
                    val gifImg = upgradeDialog!!.findViewById<ImageView>(R.id.img_title_gif)
                    gifImg.visibility = View.VISIBLE
                }
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // While a forced download's progress dialog is up, Back sends the task behind and opens
        // the home screen instead of closing the activity. It returns false in that case.
        return if (keyCode == KeyEvent.KEYCODE_BACK && null != progressDialog && progressDialog!!.isShowing) {//禁掉后退按钮
            val intent = Intent()
            moveTaskToBack(false)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.action = Intent.ACTION_MAIN
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            this.startActivity(intent)
            false
        } else {
            super.onKeyDown(keyCode, event)
        }

    }
    /**
     * Compares the stored version name with the new one. On the first prompt for a new version,
     * the no-Wi-Fi prompt is allowed again.
     */
    private fun showUpgradeDialog() {
        // 新版本首次弹窗时，重新允许显示非wifi提示弹窗
        spHelper().run {
            if (responseData!!.Package.VersionName != getString("last_dialog_version")) {
                put("last_dialog_version",responseData!!.Package.VersionName)
                put("has_show_no_wifi_tips_dialog",true)
            }
        }
        initUpgradeDialog()
    }
    /**
     * Builds the prompt each time it is called; its confirm button is the only entry to
     * startUpgradeTask.
     */
    internal fun initUpgradeDialog() {
        DeviceUtils.screenState
        // Forced upgrades hide the cancel button, and the title picture is shown unless
        // screenState equals 2.
        upgradeDialog = UpgradeTipsDialog(this).showTitlePicOrNot(DeviceUtils.screenState!=2).cancelButtonGone(responseData!!.Strategy.UpgradeType==VersionUpgradeType.FORCE.type)
            .setDialogTitle(responseData!!.Package.Title!!)
            .setImgTitle(responseData!!.Package.IconUrl!!)
            .setUpdateMessage(responseData!!.Package.NewFeature!!)
                .setCancelableClickListener(View.OnClickListener {
                    // Cancel finishes a normal upgrade but exits the process for a forced one;
                    // dismissOutSide(false) below blocks closing by an outside tap.
                    if (responseData?.Strategy!!.UpgradeType == VersionUpgradeType.NORMAL.type) {
                        dismissUpgradeTipsDialog(isFinishActivity = true)
                    }else if (responseData!!.Strategy.UpgradeType == VersionUpgradeType.FORCE.type){
                        dismissUpgradeTipsDialog(isFinishActivity = true,isExitApp = true)
                    }
                })
                .setConfirmClickListener (View.OnClickListener {
                    startUpgradeTask()
                }).dismissOutSide(false)
        upgradeDialog!!.show()
    }
    /**
     * Sets the status bar to the title color before reading the intent, so the dialogs open over
     * the styled window.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = resources.getColor(R.color.title_background)
        intBaseData(intent)
    }
}
