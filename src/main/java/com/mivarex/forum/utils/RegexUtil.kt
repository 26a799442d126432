/*
 * Regex checks and masking for phone numbers, free text and isValidQQ's digits; matches requires
 * the whole string to fit.
 */
package com.mivarex.forum.utils

object RegexUtil {

    /** 判断手机号格式是否合法  */
    @JvmStatic
    fun isValidMobile(input: String): Boolean {
        val pattern = "^[1]\\d{10}$".toRegex()
        return pattern.matches(input)
    }

    /** 格式化手机号  */
    @JvmStatic
    fun formatMobile(input: String): String {
        val regex = "(\\d{3})\\d{4}(\\d{4})".toRegex()
        // Masks every run of 11 digits, so 13812345678 becomes 138****5678; text without such a
        // run is returned unchanged.
        return input.replace(regex, "\$1****\$2")
    }

    /** 判断是否含有特殊字符  */
    @JvmStatic
    fun isNoSpecialChar(input: String): Boolean {
        // 只允许字母、数字、汉字和空格
        val pattern = "^[A-Za-z0-9\\u4e00-\\u9fa5 ]+$"
        // Because of the +, an empty string fails.
        return input.matches(pattern.toRegex())
    }

    /** 判断qq号是否正确  */
    @JvmStatic
    fun isValidQQ(input: String): Boolean {
        // This needs at least five digits, with no leading zero.
        val pattern = "[1-9][0-9]{4,}"
        return input.matches(pattern.toRegex())
    }

}
