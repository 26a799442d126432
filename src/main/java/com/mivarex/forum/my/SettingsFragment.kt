/*
 * Builds the settings screen from an XML resource and fills the version preference's summary with
 * the installed version name. Tapping that preference starts an upgrade check with an empty
 * callback, and the tap is then passed on to the base class.
 */
package com.mivarex.forum.my

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.mivarex.appupdate.feature.upgrade.VersionCheckListener
import com.mivarex.appupdate.main.BsuSpace
import com.mivarex.forum.R

class SettingsFragment : PreferenceFragmentCompat() {
    
    private fun showVersion() {
        // run on a null activity skips the lookup, so a detached fragment leaves the summary
        // unset.
        activity?.run {
            val packInfo = packageManager.getPackageInfo(packageName, 0)
            val pref = findPreference<Preference>("pref_app_version")
            pref?.summary = getString(R.string.current_version, packInfo.versionName)
        }
    }
    
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preference_settings)
        showVersion()
    }
    
    override fun onPreferenceTreeClick(preference: Preference?): Boolean {
        when {
            // The key is checked only while the fragment has a context.
            context != null -> {
                when (preference!!.key) {
                    "pref_app_version" -> BsuSpace.checkUpgradeWithCallBack(true, false, object :
                        VersionCheckListener {
                        override fun onCheckComplete(state: Boolean, msg: String) {
                        }
                    })
                    else -> {
                    }
                }
            }
        }
        // The base result is returned in every case, including after the upgrade check starts.
        return super.onPreferenceTreeClick(preference)
    }
}
