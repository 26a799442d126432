/*
 * Open exception type that carries only an optional message, so other exceptions may extend it.
 */
package com.mivarex.forum.data.source

open class DataSourceException(message: String? = null) : Exception(message)
