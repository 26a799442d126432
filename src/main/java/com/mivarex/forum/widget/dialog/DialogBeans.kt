/*
 * Int codes: -1 means the default type or no length limit, and the TYPE_ values fill
 * TextEditBean.type.
 */
package com.mivarex.forum.widget.dialog

const val TYPE_DEFAULT = -1
const val LENGTH_NO_LIMIT = -1

const val TYPE_NICKNAME = 0
const val TYPE_SIGNATURE = 1
const val TYPE_MOBILE = 2
const val TYPE_QQ = 3
const val TYPE_ADDRESS = 4
