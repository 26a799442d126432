package com.mivarex.analytics.data.source

/**
 * Thrown when data is not found in the Local Data Source
 */
class LocalDataNotFoundException() : DataSourceException("Data not found in local pkgData source")
