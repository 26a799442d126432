/*
 * Wraps the per-level medal details found under the JSON key level_list.
 */
package com.mivarex.forum.data

import com.google.gson.annotations.SerializedName

data class MedalDetailResp(
    // 层级列表
    @SerializedName("level_list") val levels: List<MedalDetailBean>
)
