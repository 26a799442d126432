package com.mivarex.appupdate.feature.upgrade

import com.mivarex.appupdate.data.model.ResponseApkUpgradeModel
import com.mivarex.appupdate.feature.strategy.VersionUpgradeStrategy

import io.reactivex.functions.Consumer

/**
 * Runs the upgrade strategy for a found package once the start delay has passed.
 */
internal class StrategyConsumer(private val data: ResponseApkUpgradeModel,
                                private val checkByHand: Boolean) : Consumer<Long> {
    override fun accept(t: Long) {
        VersionUpgradeStrategy().initStrategy(data, checkByHand).startUpgradeStrategy()
    }
}
