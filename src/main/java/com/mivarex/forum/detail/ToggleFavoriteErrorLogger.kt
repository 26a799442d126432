package com.mivarex.forum.detail

import android.util.Log
import io.reactivex.functions.Consumer

/**
 * Failures are only logged under the activity's tag. No toast is shown.
 */
object ToggleFavoriteErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // Log.e rejects a null message, so fall back to the exception itself
        Log.e("ThreadDetailActivity", e.message ?: e.toString())
    }
}
