/*
 * Sets the thread count for the network coroutine pool in AppExecutors.
 */
package com.mivarex.analytics.util

const val THREAD_COUNT = 3
