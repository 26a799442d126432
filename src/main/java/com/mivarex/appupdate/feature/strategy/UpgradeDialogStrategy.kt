/*
 * Decides whether the upgrade dialog may pop again, using the server's pop strategy and counters
 * kept in shared preferences. A version name that differs from the stored one resets every counter
 * and counts as the first show. A repeat version is checked against the allowed show count and
 * against the minimum number of days since the last recorded show. Returning true after those
 * checks also records the show time and increments the count. A PopTimes of 0 returns true without
 * recording anything.
 */
package com.mivarex.appupdate.feature.strategy

import android.content.Context
import com.mivarex.appupdate.data.model.ResponseApkUpgradeModel
import com.mivarex.appupdate.main.BsuApplication
import com.mivarex.appupdate.utils.SharedPrefUtils

class UpgradeDialogStrategy {
    private val appContext: Context
        get() = BsuApplication.getInstance().myContext!!

    fun showDialogOrNot(responseData: ResponseApkUpgradeModel): Boolean {

        when {
            checkLastUpgradeVersion(responseData.Package.VersionName) -> {
                // same version as last check, zero pop times means no limit
                if (responseData.Strategy.PopTimes != 0) {
                    // Refreshes the stored limit before checkShowTimes reads it. When the new
                    // limit is smaller, only the shown count is reset and the old total stays
                    // stored.
                    updateTotalShowTimesBeforeShowDialog(responseData.Strategy.PopTimes!!)
                    updateCycleBeforeShowDialog(responseData.Strategy.PopInterval!!)
                    // check show staregy

                    if (!checkShowTimes()) {
                        return false
                    }
                    // Suppressed while fewer whole days than the stored interval have passed since
                    // the last recorded show.
                    if (checkShowCycle()) {
                        return false
                    }
                    updateAfterShowDialog()
                    return true
                }
                return true
            }
            else -> { // new version
                // save all data to sp
                updateAllData(responseData)
                // Counts the first show of a new version: the count just reset to 0 becomes 1.
                updateAfterShowDialog()
                return true

            }
        }
    }

    private fun checkLastUpgradeVersion(currentVersion: String): Boolean {
        return spHelper().getString("last_upgrad_eversion")== currentVersion
    }

    private fun checkShowCycle(): Boolean {
        // Integer division by milliseconds per day floors the gap. 36 hours gives 1, so with a
        // stored cycle of 2 the dialog stays suppressed.
        val intervalDay = ((System.currentTimeMillis() - spHelper().getLong("last_time_check_version")) / 86400000)
        val showCycle = spHelper().getInt("dialog_show_sycle")
        return intervalDay.toFloat() < showCycle.toFloat()
    }

    private fun checkShowTimes(): Boolean {
        val hasShowTimes = getShowTimes()
        val totalShowTime = getTotalShowTime()
        // With a limit of 3, shows are allowed while the count is 0, 1 or 2.
        return hasShowTimes < totalShowTime
    }

    private fun updateAfterShowDialog() {
        spHelper().put("last_time_check_version", System.currentTimeMillis())
        val currentCount: Int = spHelper().getInt("dialog_has_show_times")
        spHelper().put("dialog_has_show_times", currentCount + 1)
    }

    private fun updateAllData(responseData: ResponseApkUpgradeModel) {
        spHelper().put("last_upgrad_eversion", responseData.Package.VersionName)
        spHelper().put("last_time_check_version", System.currentTimeMillis())
        spHelper().put("total_show_times", responseData.Strategy.PopTimes!!)
        spHelper().put("dialog_has_show_times", 0)
        spHelper().put("dialog_show_sycle", responseData.Strategy.PopInterval!!)
    }

    private fun updateCycleBeforeShowDialog(cycle:Int){
        spHelper().put("dialog_show_sycle", cycle)
    }

    private fun updateTotalShowTimesBeforeShowDialog(times: Int) {
        val noChangedTotalShowTimes = spHelper().getInt("total_show_times")
        val nowTotalShowTimes = times
        if (noChangedTotalShowTimes > nowTotalShowTimes) { // 次数减少, 规则为当前显示次数恢复为0
            spHelper().put("dialog_has_show_times", 0)
        } else { // 次数不变或增加, 说明规则不变
            spHelper().put("total_show_times", nowTotalShowTimes)
        }
    }


    private fun getShowTimes() :Int{
        return spHelper().getInt("dialog_has_show_times")
    }

    private fun getTotalShowTime() :Int{
        return spHelper().getInt("total_show_times")
    }

    private fun spHelper() = SharedPrefUtils.getInstance(appContext)

}
