/*
 * Declares the Retrofit endpoint that posts raw analytics data, plus the base URL the service is
 * built against.
 */
package com.mivarex.analytics.retrofit

import com.mivarex.analytics.data.WebServiceResult
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface RetrofitService {

    interface AnalyticsService {
        /**
         * Returns a Call; nothing is sent until the caller executes or enqueues it.
         */
        @POST("log/uploadData")
        fun sendEvent(@Body data: RequestBody): Call<WebServiceResult<Unit>>
    }

    companion object {
        const val ANALYTICS_BASE = "https://appeventapi.vendor.example:50014/"

    }
}
