/*
 * Activity with no content view that sends the user to the system setting for installing apps from
 * this package. On return, it resumes the pending install through UpdateManager.reallyInstall if
 * installs are now allowed. It finishes in every path: when no settings screen can be opened, or
 * after any result.
 */
package com.mivarex.forum.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.Utils

class ReqInstallPermissionActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, ReqInstallPermissionActivity::class.java).apply {
                // NEW_TASK lets this be started from an application or service context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }
    }

    private fun invasionStatusBar(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            val decorView = window.decorView
            // This lets content draw under the status bar while keeping the existing visibility
            // flags. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the transparent
            // statusBarColor to take effect.
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = decorView.systemUiVisibility or option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun reqInstallPermission() {
        val packageUri: Uri =
            Uri.parse("package:" + Utils.getApp().packageName)
        val intent = Intent()
        // The per-app unknown-sources screen exists from API 26; older releases get the general
        // security settings, still given the package URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
        } else {
            intent.action = Settings.ACTION_SECURITY_SETTINGS
        }
        intent.data = packageUri
        try {
            startActivityForResult(intent, 11)
        } catch (e: ActivityNotFoundException) {
            Log.e("ReqInstallPermissionActivity", "startGrantInstallPermissionActivity: $e")
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The settings screen's result code is ignored; whether installs are allowed is read from
        // PackageManager instead.
        if (requestCode == 11) {
            if (packageManager.canRequestPackageInstalls()) {
                Log.i("ReqInstallPermissionActivity", "onActivityResult: permission granted, go on install.")
                // 获得授权后继续安装
                UpdateManager.reallyInstall()
            }
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        invasionStatusBar(this)
        reqInstallPermission()
    }
}
