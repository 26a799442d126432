/*
 * Holds medal rules as a list, plus one nullable text field shared across them.
 */
package com.mivarex.forum.data

data class MedalRuleResp(
    val common: String?,
    val list: List<MedalRule>
)
