/*
 * Carries a medal total alongside medals already split into rare and common lists.
 */
package com.mivarex.forum.data

data class MedalsMerged(
    val totalUnlocked: Int,
    val rareMedals: List<MedalBean>,
    val commonMedals: List<MedalBean>
)
