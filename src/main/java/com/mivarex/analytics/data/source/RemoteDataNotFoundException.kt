package com.mivarex.analytics.data.source

/**
 * Thrown when data is not found in a Remote Data Source
 */
class RemoteDataNotFoundException : DataSourceException("Data not found in remote pkgData source")
