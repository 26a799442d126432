package com.mivarex.appupdate.utils.netutils.response

import java.io.Serializable

/**
 * 封装的
 */
data class ApiResponse<T>(val Code: Int, val Message: String?, val Data: T?) : Serializable
