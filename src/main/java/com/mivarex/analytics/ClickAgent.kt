/*
 * Records analytics events for the app through a single shared instance that getInstance creates
 * on first use. Creating it sets up the utility library with the Application, gets the repository
 * and starts a three-thread pool. Each onEvent call returns at once and, on that pool, builds an
 * Event stamped with the current Wi-Fi state before handing it to the repository. An optional map
 * is turned into JSON, Base64-encoded and stored as the event's content.
 */
package com.mivarex.analytics

import android.app.Application
import android.content.Context
import android.util.Log
import com.mivarex.analytics.data.Event
import com.mivarex.analytics.data.source.repository.AnalyticsRepository
import com.mivarex.analytics.injection.Injection
import com.mivarex.analytics.util.launchSilent
import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import kotlin.coroutines.experimental.CoroutineContext
import kotlinx.coroutines.experimental.newFixedThreadPoolContext

class ClickAgent private constructor(mContext: Context) {

    private val mRepository: AnalyticsRepository

    private val networkContext: CoroutineContext

    init {
        // The cast requires applicationContext to be an Application, or construction throws
        // ClassCastException.
        Utils.init(mContext.applicationContext as Application)
        mRepository = Injection.provideAnalyticsRepository()
        // With three worker threads, events logged back to back may reach the repository in any
        // order.
        networkContext = newFixedThreadPoolContext(3, "ClickAgentNetworkIO")
    }

    fun onEvent(eventID: String, map: Map<String, String>? = null) {
        launchSilent(networkContext) {
            Log.d(TAG, "onEvent-$eventID")
            // Without a map the start time is now and both end time and content stay null.
            val event = if (map == null) Event(eventID, NetworkUtils.isWifiConnected(), TimeUtils.getNowMills())
            else Event(eventID, NetworkUtils.isWifiConnected(), TimeUtils.getNowMills(),
                    content = String(EncodeUtils.base64Encode(Gson().toJson(map))))

            mRepository.onEvent(event)
        }
    }

    fun onEvent(eventID: String, startTS: Long, endTS: Long, map: Map<String, String>?) {
        launchSilent(networkContext) {
            // The timestamps come from the caller and aren't checked: start 1000 and end 3500 log
            // duration 2500, and a reversed pair logs a negative one.
            Log.d(TAG, "onEvent-$eventID, duration[${endTS - startTS}]")
            val event = if (map == null) Event(eventID, NetworkUtils.isWifiConnected(), startTS, endTS)
            else Event(eventID, NetworkUtils.isWifiConnected(), startTS, endTS,
                    String(EncodeUtils.base64Encode(Gson().toJson(map))))
            mRepository.onEvent(event)
        }
    }

    companion object {

        private const val TAG = "ClickAgent"

        private var INSTANCE: ClickAgent? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ClickAgent {
            // Synchronized makes check-and-create atomic, and once an instance exists later
            // context arguments are ignored.
            if (INSTANCE == null) INSTANCE = ClickAgent(context)
            return INSTANCE!!
        }
    }

}
