/*
 * Waits for connectivity and passes it to a NetWorkState callback. registerNetWorkChangeReceiver
 * registers a BroadcastReceiver on the application context for Wi-Fi and connectivity broadcasts.
 * On each broadcast it reads the current network type, calls onWifi or onMobile, then unregisters
 * itself, so each registration fires at most one callback.
 */
package com.mivarex.appupdate.helper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.mivarex.appupdate.enums.NetWorkType
import com.mivarex.appupdate.main.BsuApplication
import com.mivarex.appupdate.utils.NetTypeUtils

class NetWorkReceiverHelper {

    private val appContext: Context
        get() = BsuApplication.getInstance().myContext!!

    fun registerNetWorkChangeReceiver(netWorkState: NetWorkState) {
        val filter = IntentFilter()
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED")
        filter.addAction("android.net.wifi.STATE_CHANGE")
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        val receiver = object  : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if(NetTypeUtils.getNetworkState(appContext) == NetWorkType.WIFI.type) { //wifi
                        netWorkState.onWifi()
                        appContext.unregisterReceiver(this)
                }else if(NetTypeUtils.getNetworkState(appContext) != NetWorkType.NO_NET_WORK.type) { //mobile网络
                    netWorkState.onMobile()
                    appContext.unregisterReceiver(this)
                }
            }
        }
        appContext.registerReceiver(receiver, filter)
    }
}
