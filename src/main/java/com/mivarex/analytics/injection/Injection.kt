/*
 * Connects the analytics repository to its remote data source, using one AppExecutors created when
 * this object is first loaded.
 */
package com.mivarex.analytics.injection

import com.mivarex.analytics.data.source.remote.AnalyticsRemoteDataSource
import com.mivarex.analytics.data.source.repository.AnalyticsRepository
import com.mivarex.analytics.util.AppExecutors

object Injection {

    private val appExecutors = AppExecutors()
    fun provideAnalyticsRepository() : AnalyticsRepository{
        // Because the repository is cached, later calls return the repository built on the first
        // call.
        return AnalyticsRepository.getInstance(AnalyticsRemoteDataSource.getInstance(appExecutors))
    }

}
