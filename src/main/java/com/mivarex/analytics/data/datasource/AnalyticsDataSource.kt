/*
 * Contract for sinks that accept analytics events, suspending while handling each.
 */
package com.mivarex.analytics.data.datasource

import com.mivarex.analytics.data.Event

interface AnalyticsDataSource {

    suspend fun onEvent(event: Event)
 }
