package com.mivarex.analytics.data.source

/**
 * Thrown if an Exception occurs while getting Data from a Remote or Local Data Source
 */
open class DataSourceException(message: String? = null) : Exception(message)
