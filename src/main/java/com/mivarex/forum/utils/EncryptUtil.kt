/*
 * Gives the trimmed device model (empty if it is null) and the current time as strings. It also
 * wraps the device-info SDK's encrypt and decrypt calls, passing FORUM_APPID as their fixed second
 * argument.
 */
package com.mivarex.forum.utils

import android.os.Build
import com.mivarex.deviceinfosdk.EncryptUtils

class EncryptUtil {
    companion object {
        val model: String
            get() {
                return Build.MODEL?.run {
                    return trim()
                } ?: ""
            }

        /**
         * Each read returns a new millisecond time, so store one value when several calls must
         * share it.
         */
        val timeStamp: String
            get() {
                return System.currentTimeMillis().toString()
            }

        fun setBsEncryptBody(parame: String, timeStamp: String): String {
            return EncryptUtils.getBsEncryptBody(
                parame,
                FORUM_APPID,
                timeStamp
            )
        }

        fun setBsDecryptBody(body: String, timeStamp: String): String {
            return EncryptUtils.getBsDecryptBody(
                body,
                FORUM_APPID,
                timeStamp
            )
        }
    }

}
