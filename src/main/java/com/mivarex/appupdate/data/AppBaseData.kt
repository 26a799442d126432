/*
 * Keeps app and device identity values in shared preferences and refreshes them through
 * saveBaseData, and the getters below read those values back. saveBaseData wipes and rewrites the
 * store when the channel or app id changes, and writes everything once while the first-start flag
 * is set. Otherwise it updates the device id. If the version has changed, it also reports an
 * install-complete event, deletes the APK save directory and rewrites the store.
 */
package com.mivarex.appupdate.data

import android.content.Context
import com.mivarex.appupdate.feature.report.APIEventReport
import com.mivarex.appupdate.feature.report.APIEventReportType
import com.mivarex.appupdate.utils.DefineUtils
import com.mivarex.appupdate.utils.DeviceUtils
import com.mivarex.appupdate.utils.FileUtil
import com.mivarex.appupdate.utils.PackageUtils
import com.mivarex.appupdate.utils.SharedPrefUtils
import java.io.File

internal class AppBaseData(val context: Context) {

    fun saveBaseData(appId: String, flavorChannel: String) {
        // A different channel or app id invalidates everything stored so far
        if (spHelper.getString("release_channel") != flavorChannel || spHelper.getString("app_id") != appId)
        {
            // Clears every stored key, not only these two, so save must rewrite the whole set.
            spHelper.cleanSp()
            save(appId, flavorChannel)
        }
        if (spHelper.getBoolean("is first start")) {
            save(appId, flavorChannel)
            spHelper.put("is first start", false)
        } else {
            val newDeviceId = DeviceUtils.deviceId
            if (spHelper.getString("device_id") != newDeviceId) {
                spHelper.put("device_id", newDeviceId)
            }

            // A changed version means an update was installed
            if (spHelper.getInt("version_code") != PackageUtils.getVersionCode(context) ||
                spHelper.getString("version_name") != PackageUtils.getVerName(context)
            ) {
                // Example: if the stored version_code is 5 and the installed one is 6, this
                // reports, deletes the directory, and save stores 6, so the next call finds them
                // equal and reports nothing.
                APIEventReport.report(
                    APIEventReportType.INSTALL_COMPLETE.type,
                    APIEventReportType.INSTALL_COMPLETE.description)
                FileUtil.deleteDir(File(DefineUtils.APK_SAVE_PATH))
                save(appId, flavorChannel)
            }
        }
    }

    fun getAppId(): String{
        // Throws if no app id has been stored yet, so saveBaseData must have run first.
        return spHelper.getString("app_id")!!
    }

    fun getDeviceId(): String?{
        return spHelper.getString("device_id")
    }

    fun getReleaseChannel(): String?{
        return spHelper.getString("release_channel")
    }

    fun getVersionCode(): Int?{
        return spHelper.getInt("version_code")
    }

    fun getVersionName(): String?{
        return spHelper.getString("version_name")
    }

    fun getAndroidId(): String?{
        // The key contains a space and must match the one save writes exactly.
        return spHelper.getString("android id")
    }

    fun getPhoneModel(): String?{
        return spHelper.getString("phone_model")
    }

    fun getPhoneVersion(): String?{
        return spHelper.getString("phone_version")
    }


    private fun save(appId: String, flavorChannel: String) {
        spHelper.put("app_id", appId)
        spHelper.put("version_code", PackageUtils.getVersionCode(context))
        spHelper.put("version_name", PackageUtils.getVerName(context))
        spHelper.put("device_id", DeviceUtils.deviceId)
        spHelper.put("android id", DeviceUtils.getAndroidId())
        spHelper.put("phone_model", DeviceUtils.systemModel)
        spHelper.put("phone_version", DeviceUtils.systemVersion)
        spHelper.put("release_channel", flavorChannel)
    }

    /**
     * Fetched from getInstance on each access instead of being held in a field.
     */
    private val spHelper: SharedPrefUtils
        get() = SharedPrefUtils.getInstance(context)
}
