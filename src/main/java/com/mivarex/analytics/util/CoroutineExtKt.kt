/*
 * Wraps launch and runBlocking so callers get back no Job and no result.
 */
package com.mivarex.analytics.util

import kotlin.coroutines.experimental.CoroutineContext
import kotlin.coroutines.experimental.EmptyCoroutineContext
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.CoroutineStart
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.DefaultDispatcher
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.runBlocking

inline fun launchSilent(
    context: CoroutineContext = DefaultDispatcher,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    parent: Job? = null,
    noinline block: suspend CoroutineScope.() -> Unit) {
    // The Job is dropped, so callers cannot cancel or join this coroutine.
    launch(context, start, parent, block)
}

inline fun <T> runBlockingSilent(context: CoroutineContext = EmptyCoroutineContext,
                                 noinline block: suspend CoroutineScope.() -> T) {
    // Blocks the calling thread until the block finishes, then discards its result of type T.
    runBlocking(context, block)
}
