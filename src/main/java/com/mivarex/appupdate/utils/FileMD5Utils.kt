package com.mivarex.appupdate.utils

import java.io.File
import java.security.MessageDigest

/**
 * MD5 of a file as lower-case hex; "" when the file can't be read.
 */
class FileMD5Utils {
    fun getApkMD5(path: String): String {
        val file = File(path)
        if (!file.isFile) return ""
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var len = input.read(buffer)
            while (len != -1) {
                digest.update(buffer, 0, len)
                len = input.read(buffer)
            }
        }
        return digest.digest().joinToString("") { String.format("%02x", it) }
    }
}
