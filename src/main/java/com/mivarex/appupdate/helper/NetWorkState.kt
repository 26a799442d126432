package com.mivarex.appupdate.helper

/**
 * Told by NetWorkReceiverHelper which kind of network came up.
 */
interface NetWorkState {
    fun onWifi()
    fun onMobile()
}
