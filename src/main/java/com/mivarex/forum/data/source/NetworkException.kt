/*
 * Plain exception that holds an optional message and adds no fields or behavior.
 */
package com.mivarex.forum.data.source

class NetworkException(message: String? = null) : Exception(message)
