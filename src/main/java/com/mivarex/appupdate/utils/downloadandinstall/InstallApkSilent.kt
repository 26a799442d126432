package com.mivarex.appupdate.utils.downloadandinstall

import android.content.Context

import com.mivarex.appupdate.utils.logutils.LogUtils

object InstallApkSilent {

    /**
     * Installs without asking, through the package manager's shell command; only a system or
     * privileged app may do so. Returns whether the install succeeded.
     */
    fun installApkSilent(context: Context, path: String): Boolean {
        return try {
            val process = ProcessBuilder("pm", "install", "-r", path)
                .redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            LogUtils.log(output, "i")
            process.waitFor() == 0 && output.contains("Success")
        } catch (e: Exception) {
            LogUtils.log("Silent install failed: $e", "e")
            false
        }
    }
}
