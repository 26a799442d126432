/*
 * Emits the home page stored as JSON in shared preferences, parsed with Gson, then completes.
 */
package com.mivarex.forum.data.source.local

import com.mivarex.forum.data.InfoThreadHolder
import com.mivarex.forum.data.source.LocalDataNotFoundException
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * Reads back the home page that saveHomeFirstPage cached; only page 1 is cached.
 */
class InfoThreadsOnSubscribe(private val page: Int) : ObservableOnSubscribe<InfoThreadHolder> {
    override fun subscribe(emitter: ObservableEmitter<InfoThreadHolder>) {
        val cached = SPUtils.getInstance().getString("com.mivarex.PREF_KEY_HOME_FIRST_PAGE", null)
        // Any page but 1 errors even when a cache exists, and so does a missing or blank entry.
        if (page == 1 && !cached.isNullOrBlank()) {
            emitter.onNext(Gson().fromJson(cached, InfoThreadHolder::class.java))
            emitter.onComplete()
        } else {
            // Subscribers get LocalDataNotFoundException and no item.
            emitter.onError(LocalDataNotFoundException())
        }
    }
}
