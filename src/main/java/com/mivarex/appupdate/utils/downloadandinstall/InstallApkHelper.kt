package com.mivarex.appupdate.utils.downloadandinstall

import android.content.Intent
import androidx.core.content.FileProvider

import com.mivarex.appupdate.main.BsuApplication

import java.io.File

object InstallApkHelper {

    /**
     * Asks the system installer to install the package, handing it the file through the app's
     * FileProvider (authority: package name + ".fileProvider").
     */
    fun installPackage(path: String) {
        val context = BsuApplication.getInstance().myContext!!
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileProvider", File(path))
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
