/*
 * Gson reads the JSON key changetime into the nullable updateTime, next to the category and forum
 * lists.
 */
package com.mivarex.forum.data

import com.google.gson.annotations.SerializedName

data class BoardsHolder(
    @SerializedName("changetime") val updateTime: String?,
    val catlist: List<Category>,
    val forumlist: List<Forum>
)
