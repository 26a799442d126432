/*
 * Public facade for update checks and stored preferences. The preference setters write flags
 * through SharedPrefUtils on the caller's application context. checkUpgradeWithCallBack first
 * checks that the SDK has a context and a stored app_id, then creates a new VersionCheckHelper for
 * each call.
 */
package com.mivarex.appupdate.main

import android.content.Context

import com.mivarex.appupdate.feature.upgrade.VersionCheckHelper
import com.mivarex.appupdate.feature.upgrade.VersionCheckListener
import com.mivarex.appupdate.utils.SharedPrefUtils

object BsuSpace {
    /**
     * Null until BsuApplication.initApplication has run.
     */
    private val appContext: Context?
        get() = BsuApplication.getInstance().myContext

    /**
     * Stores whether the upgrade may be downloaded in the background.
     *
     * @param context
     * @param downloadBackground
     * @return
     */
    fun allowDownloadInBackground(context: Context, downloadBackground: Boolean = true) : String {
        SharedPrefUtils.getInstance(context.applicationContext).put("allow_upgrade_background_or_not", downloadBackground)
        return SUCCESS
    }

    fun allowShowDialogOrNot(context: Context, allowShowDialogOrNot: Boolean)  {
        SharedPrefUtils.getInstance(context.applicationContext).put("allow_show_dialog_or_not", allowShowDialogOrNot)
    }

    fun checkUpgradeWithCallBack(checkByHand: Boolean,doUpgradeTaskOrNot: Boolean
                                 , versionCheckListener: VersionCheckListener) {
        val context = appContext
        if (context != null) {
            // With no stored app_id, the listener hears SDK_DO_NOT_INIT and no request is made.
            if(SharedPrefUtils.getInstance(context).getString("app_id").isNullOrEmpty()) {
                versionCheckListener.onCheckComplete(false, SDK_DO_NOT_INIT)
                return
            }
            // The helper takes the listener as its second argument, so the order differs from this
            // method's parameters.
            VersionCheckHelper().checkUpgradeWithCallBack(checkByHand,versionCheckListener,doUpgradeTaskOrNot)
        }else {
            versionCheckListener.onCheckComplete(false, SDK_DO_NOT_INIT)
        }

    }

    fun getBackgroundDownloadOnWifiState(context: Context) : Boolean {
        // Reads back the flag written by allowDownloadInBackground.
        return SharedPrefUtils.getInstance(context.applicationContext).getBoolean("allow_upgrade_background_or_not")
    }

    /**
     * Returned by allowDownloadInBackground and passed as the message when the SDK is not
     * initialized.
     */
    const val SUCCESS = "Success."
    const val SDK_DO_NOT_INIT = "SDK do not init.."

}
