package com.mivarex.analytics.data.source

/**
 * Thrown when data is not changed in a Remote Data Source
 */
class RemoteDataNotChangeException : DataSourceException("Data not change in remote pkgData source")
