package com.mivarex.analytics.data.source

/**
 * Thrown when data is unavailable because of a Server Error
 */
open class WebServiceException(message: String? = null) : Exception(message)
