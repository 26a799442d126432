package com.mivarex.appupdate.feature.upgrade

/**
 * Result of a version check: state is true when a newer package was found, and msg is then its
 * version name; otherwise msg says why not.
 */
interface VersionCheckListener {
    fun onCheckComplete(state: Boolean, msg: String)
}
