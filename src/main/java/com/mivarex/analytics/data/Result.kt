/*
 * Wraps an outcome as either a non-null value or a thrown exception.
 */
package com.mivarex.analytics.data

sealed class Result<out T> {
    class Success<out T : Any> (val data: T) : Result<T>()
    class Error(val exception: Throwable) : Result<Nothing>()
}
