/*
 * Only title is required. type and both length bounds default to -1, which means the default type
 * and no limit.
 */
package com.mivarex.forum.widget.dialog

data class TextEditBean(val title: String,
                        val text: String = "",
                        val hint: String = "",
                        val type: Int = TYPE_DEFAULT,
                        val minLength: Int = LENGTH_NO_LIMIT,
                        val maxLength: Int = LENGTH_NO_LIMIT
)
