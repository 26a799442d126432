package com.mivarex.appupdate.enums

/**
 * 更新类型, the server's Strategy.UpgradeType.
 */
enum class VersionUpgradeType(val type: Int) {
    NORMAL(1),
    FORCE(2)
}
