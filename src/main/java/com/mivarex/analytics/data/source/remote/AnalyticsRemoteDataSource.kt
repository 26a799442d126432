/*
 * Builds a Packet around a single event on the network context, posts it as JSON through a
 * Retrofit service created on first use, and logs either the response or the I/O failure. The
 * instance lives in a companion field, so after the first call getInstance returns it and ignores
 * the executors it is given.
 */
package com.mivarex.analytics.data.source.remote

import android.Manifest
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import com.mivarex.analytics.data.Event
import com.mivarex.analytics.data.Packet
import com.mivarex.analytics.data.datasource.AnalyticsDataSource
import com.mivarex.analytics.retrofit.RetrofitService
import com.mivarex.analytics.util.AppExecutors
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.PhoneUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.experimental.withContext
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Uploads each event as a one-event Packet to the analytics host (the setting host.analytics, else
 * RetrofitService.ANALYTICS_BASE). A failed upload is logged and the event dropped.
 */
class AnalyticsRemoteDataSource private constructor(private val appExecutors: AppExecutors) : AnalyticsDataSource {

    private val mService: RetrofitService.AnalyticsService by lazy {
        Retrofit.Builder()
                .baseUrl(System.getProperty("host.analytics", RetrofitService.ANALYTICS_BASE).trimEnd('/') + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RetrofitService.AnalyticsService::class.java)
    }

    override suspend fun onEvent(event: Event) {
        // execute() blocks, so the upload runs on the network context and the caller suspends
        // meanwhile.
        withContext(appExecutors.networkContext) {
            val wifi = Utils.getApp().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The IMEI is sent only with READ_PHONE_STATE granted, else null; the MAC is "" when
            // there is no connection info.
            val packet = Packet(AppUtils.getAppVersionName(),
                    if (PermissionUtils.isGranted(Manifest.permission.READ_PHONE_STATE)) PhoneUtils.getIMEI() else null,
                    wifi.connectionInfo?.macAddress ?: "", Build.MODEL, TimeUtils.getNowMills(), mutableListOf(event))
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(packet))
            try {
                // A non-2xx reply is no exception and is only logged; only IOException is caught,
                // so other errors reach the caller.
                val response = mService.sendEvent(body).execute()
                Log.i(TAG, "sendEvent-${event.eventId}: ${response.code()} ${response.body()?.errorCode}")
            } catch (e: IOException) {
                Log.w(TAG, "sendEvent-${event.eventId} failed", e)
            }
        }
    }

    companion object {
        private const val TAG = "AnalyticsRemoteData"

        private var INSTANCE: AnalyticsRemoteDataSource? = null

        fun getInstance(appExecutors: AppExecutors): AnalyticsRemoteDataSource {
            return INSTANCE ?: AnalyticsRemoteDataSource(appExecutors).also { INSTANCE = it }
        }
    }
}
