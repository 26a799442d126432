/*
 * Passes each analytics event to one remote data source, held in a lazily created instance that
 * every caller shares.
 */
package com.mivarex.analytics.data.source.repository

import android.util.Log
import com.mivarex.analytics.data.Event
import com.mivarex.analytics.data.datasource.AnalyticsDataSource
import com.mivarex.analytics.data.source.remote.AnalyticsRemoteDataSource

class AnalyticsRepository private constructor(private val mRemoteDataSource: AnalyticsRemoteDataSource)
    : AnalyticsDataSource{

    companion object {
        var TAG = "AnalyticsRepository"
        var INSTANCE: AnalyticsRepository? = null

        /**
         * Only the first call's remote source is kept; later calls return that same instance and
         * ignore their argument.
         */
        fun getInstance(remoteDataSource: AnalyticsRemoteDataSource): AnalyticsRepository {
            return INSTANCE ?: AnalyticsRepository(remoteDataSource).also { INSTANCE = it }
        }
    }

    override suspend fun onEvent(event: Event) {
        Log.i(TAG, "onEvent")
        // Suspends until the remote source has handled the event.
        mRemoteDataSource.onEvent(event)
    }
}
