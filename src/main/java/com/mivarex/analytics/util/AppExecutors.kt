package com.mivarex.analytics.util

import kotlin.coroutines.experimental.CoroutineContext
import kotlinx.coroutines.experimental.DefaultDispatcher
import kotlinx.coroutines.experimental.newFixedThreadPoolContext
import kotlinx.coroutines.experimental.android.UI

/**
 * Global executor pools for the whole application.
 */
open class AppExecutors(val ioContext: CoroutineContext = DefaultDispatcher,
                   val networkContext: CoroutineContext = newFixedThreadPoolContext(THREAD_COUNT, "networkIO"),
                   val uiContext: CoroutineContext = UI)
