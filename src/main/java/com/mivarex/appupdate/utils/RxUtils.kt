/*
 * Supplies a generic Flowable transformer that subscribes upstream on the IO scheduler and
 * delivers items on the Android main thread.
 */
package com.mivarex.appupdate.utils

import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object RxUtils {
    /**
     * Transformer切换异步调度器
     */
    fun <T> applyAsyncIOScheduler(): FlowableTransformer<T, T> {
        return FlowableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }
}
