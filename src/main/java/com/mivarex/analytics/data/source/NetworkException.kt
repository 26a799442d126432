package com.mivarex.analytics.data.source

/**
 * Thrown if a network Error occurs in a Remote Data Source
 */
open class NetworkException(message: String? = null) : Exception(message)
