/*
 * Pairs a reported medal total with the medal entries read from "medallist".
 */
package com.mivarex.forum.data

import com.google.gson.annotations.SerializedName

data class MedalList(
    /**
     * 勋章列表总数
     */
    @SerializedName("total")
    val total: Int,
    /**
     * 勋章
     */
    @SerializedName("medallist")
    val medallist: List<MedalBean>
)
