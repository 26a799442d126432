/*
 * Two POST endpoints behind a Retrofit service built on first use, with Gson bodies and RxJava2
 * Flowable results; a request starts only when the caller subscribes. The app id header is read
 * from shared preferences on each call, so an id stored after the first request is used by later
 * ones, and with none stored the header is "".
 */
package com.mivarex.appupdate.utils.netutils

import com.mivarex.appupdate.data.model.RequestAPIEventReportModel
import com.mivarex.appupdate.data.model.RequestApkUpgradeModel
import com.mivarex.appupdate.data.model.ResponseApkUpgradeModel
import com.mivarex.appupdate.main.BsuApplication
import com.mivarex.appupdate.utils.SharedPrefUtils
import com.mivarex.appupdate.utils.netutils.response.ApiResponse

import io.reactivex.Flowable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The update server. Its base URL is the system property host.appupdate, else UPGRADE_BASE_URL.
 * Each request carries the app id that BsUpgrade.init stored.
 */
internal object NetApi {
    const val UPGRADE_BASE_URL = "https://appupdate.example/"

    private interface UpgradeService {
        /**
         * Paths are relative, resolved against the base URL, which lazy normalises to end in
         * exactly one slash.
         */
        @POST("upgrade/check")
        fun checkVersion(@Header("AppId") appId: String,
                         @Body body: RequestApkUpgradeModel): Flowable<ApiResponse<ResponseApkUpgradeModel>>

        @POST("upgrade/report")
        fun apiEventReport(@Header("AppId") appId: String,
                           @Body body: RequestAPIEventReportModel): Flowable<ApiResponse<Any>>
    }

    private val service: UpgradeService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("host.appupdate", UPGRADE_BASE_URL).trimEnd('/') + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(UpgradeService::class.java)
    }

    /**
     * myContext!! throws when BsuApplication holds no context yet, so a request made then fails
     * before reaching the network.
     */
    private val appId: String
        get() = SharedPrefUtils.getInstance(BsuApplication.getInstance().myContext!!).getString("app_id") ?: ""

    fun checkVersion(request: RequestApkUpgradeModel): Flowable<ApiResponse<ResponseApkUpgradeModel>> =
        service.checkVersion(appId, request)

    fun apiEventReport(request: RequestAPIEventReportModel): Flowable<ApiResponse<Any>> =
        service.apiEventReport(appId, request)
}
