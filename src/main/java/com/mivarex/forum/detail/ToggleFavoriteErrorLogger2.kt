package com.mivarex.forum.detail

import android.util.Log
import io.reactivex.functions.Consumer

/**
 * This is the same as ToggleFavoriteErrorLogger: it only logs and shows nothing.
 */
object ToggleFavoriteErrorLogger2 : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // Log.e rejects a null message, so fall back to the exception itself
        Log.e("ThreadDetailActivity", e.message ?: e.toString())
    }
}
