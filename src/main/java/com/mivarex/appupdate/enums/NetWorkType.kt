package com.mivarex.appupdate.enums

/**
 * 网络类型, the values NetTypeUtils.getNetworkState answers.
 */
enum class NetWorkType(val type: Int) {
    NO_NET_WORK(0),
    WIFI(1)
}
