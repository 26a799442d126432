/*
 * Checks a remote service for a newer app version, asks the user whether to update, downloads the
 * apk through the system DownloadManager and then starts the package installer. Control goes from
 * checkNewVersion through an Rx request to askUpdate, whose confirm button calls
 * prepareToDownload; that either installs a file already downloaded or, once storage permission is
 * held, calls enqueueDownload. enqueueDownload stores the download id in the shared mApkInfo and
 * registers two listeners: a content observer that keeps a progress notification up to date, and a
 * broadcast receiver that checks the final status on completion and calls installApk. The
 * mIsDownloading flag is set after enqueueing and cleared by the receiver, and it makes
 * checkNewVersion return early while a download runs.
 */
package com.mivarex.forum.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.AppInfo
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.CloseUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.math.roundToInt

object UpdateManager {
    /**
     * Mutable record of the last enqueued download. An id of -1 means nothing has been enqueued
     * yet, and the url and version code let prepareToDownload tell whether a finished file matches
     * the update now offered.
     */
    data class ApkInfo(var downloadId: Long, var url: String, var versionCode: Int)

    private const val TAG = "UpdateManager"
    /**
     * Notification id shared by sendDownloadNotification and both cancel calls, so each progress
     * update replaces the same notification and a cancel removes it.
     */
    private const val MSG_DOWNLOAD = 1011

    /**
     * Set by each successful version check and cleared once the installer intent has been started.
     */
    var mHasNewVersion = false
    /**
     * True from enqueueDownload until the completion broadcast for the matching id arrives.
     */
    private var mIsDownloading = false

    /**
     * Observed with descendants enabled, so changes to any single download row also reach
     * onChange.
     */
    private val CONTENT_URI = Uri.parse("content://downloads/my_downloads")
    private val mDownloadManager = Utils.getApp().getSystemService(Context.DOWNLOAD_SERVICE)
        as DownloadManager
    private val mNotificationManager = Utils.getApp().getSystemService(Context.NOTIFICATION_SERVICE)
        as NotificationManager
    /**
     * A single shared instance that enqueueDownload changes in place and that the observer, the
     * receiver and both install methods read.
     */
    private val mApkInfo = ApkInfo(-1, "", -1)

    // Updates the progress notification while the apk is being downloaded.
    private val mDownloadChangeObserver = object : ContentObserver(null) {
        // The provider can report changes for any download, so the code always queries again by
        // the stored id and never relies on the change itself.
        override fun onChange(selfChange: Boolean) {
            if (mApkInfo.downloadId == -1L) {
                Log.i(TAG, "DownloadObserver#onChange: invalid downloadId.")
                return
            }
            var cursor: Cursor? = null
            try {
                cursor = mDownloadManager.query(DownloadManager.Query().setFilterById(mApkInfo.downloadId))
                Log.i(TAG, "DownloadObserver#onChange: cursor is null? ${cursor == null}")
                if (cursor != null && cursor.moveToFirst()) {
                    val totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val soFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    // For example, 2,500,000 of 10,000,000 bytes gives 25. 9,950,000 bytes gives
                    // 99.5, which rounds to 100, so tracking ends before the status turns
                    // successful.
                    val progress = (soFar.toFloat() / totalSize * 100).roundToInt()
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    if (progress == 100
                        || status == DownloadManager.STATUS_FAILED
                        || status == DownloadManager.STATUS_SUCCESSFUL) {
                        // Unregistering here and cancelling the notification stop later provider
                        // changes from bringing the notification back once the download is
                        // finished or has failed.
                        Utils.getApp().contentResolver.unregisterContentObserver(this)
                        mNotificationManager.cancel(MSG_DOWNLOAD)
                    } else {
                        sendDownloadNotification(progress)
                    }
                } else if (cursor != null) {
                    Utils.getApp().contentResolver.unregisterContentObserver(this)
                    mNotificationManager.cancel(MSG_DOWNLOAD)
                }
            } finally {
                CloseUtils.closeIO(cursor)
            }
        }
    }

    /**
     * Receives completion broadcasts for all downloads but acts only on the one whose id matches
     * mApkInfo. It stays registered through broadcasts for other downloads.
     */
    private val mDownloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            Log.i(TAG, "DownloadReceiver#onReceive: action is $action")
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
                // A missing extra yields 0. The -1 check below stops the initial state from ever
                // matching.
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                if (mApkInfo.downloadId != -1L && mApkInfo.downloadId == id) {
                    Log.i(TAG, "DownloadReceiver#onReceive: apk downloaded.")
                    mIsDownloading = false
                    onDownloadComplete()
                    // enqueueDownload registers the receiver again for the next download.
                    Utils.getApp().unregisterReceiver(this)

                } else {
                    Log.i(TAG, "DownloadReceiver#onReceive: id not equal.")
                }
            }
        }
    }

    /**
     * Before Android O no per-app install permission exists, so installation starts at once. From
     * O on, the code checks canRequestPackageInstalls and otherwise requests
     * REQUEST_INSTALL_PACKAGES; if that is denied, it opens ReqInstallPermissionActivity.
     */
    private fun installApk() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            reallyInstall()
            return
        }

        if (Utils.getApp().packageManager.canRequestPackageInstalls()) {
            reallyInstall()
        } else {
            AndPermission.with(Utils.getApp())
                .permission(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                .onGranted {
                    reallyInstall()
                }
                .onDenied {
                    Log.w(TAG, "installApk: install permission denied!")
                    ReqInstallPermissionActivity.start(Utils.getApp())
                }
                .start()
        }
    }

    /**
     * ACTION_DOWNLOAD_COMPLETE is sent for failures as well as successes, so the final status is
     * read again here. A failure shows a toast, a success installs, and any other status does
     * nothing.
     */
    private fun onDownloadComplete() {
        var cursor: Cursor? = null
        try {
            cursor = mDownloadManager.query(DownloadManager.Query().setFilterById(mApkInfo.downloadId))
            if (cursor != null && cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val status = cursor.getInt(index)
                Log.i(TAG, "onDownloadComplete: status is $status")
                when (status) {
                    DownloadManager.STATUS_FAILED -> {
                        ToastUtils.showShort(R.string.update_download_fail)
                    }
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        installApk()
                    }
                }
            } else {
                Log.w(TAG, "onDownloadComplete: cursor is null.")
            }
        } catch (e: Exception) {
            // Exceptions are logged and not rethrown, because this runs inside the broadcast
            // receiver.
            Log.e(TAG, "onDownloadComplete: error, $e")
        } finally {
            CloseUtils.closeIO(cursor)
        }
    }

    private fun sendDownloadNotification(progress: Int) {
        Log.i(TAG, "sendDownloadNotification: progress is $progress")
        val ctx = Utils.getApp().applicationContext
        // On O and later the channel is created only when it does not yet exist. Its importance is
        // raised to high before createNotificationChannel, and its sound is disabled.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mNotificationManager.getNotificationChannel("update_forum") == null) {
                val channel = NotificationChannel("update_forum", "Update Forum", NotificationManager.IMPORTANCE_DEFAULT)
                channel.setSound(null, null)
                channel.importance = NotificationManager.IMPORTANCE_HIGH
                mNotificationManager.createNotificationChannel(channel)
            }
            Notification.Builder(ctx, "update_forum")
        } else {
            Notification.Builder(ctx)
        }
        // The PendingIntent wraps an empty Intent and serves as the full-screen intent. Request
        // code 0 with FLAG_UPDATE_CURRENT makes every progress update reuse the same
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(ctx, 0, Intent(), PendingIntent.FLAG_UPDATE_CURRENT)
        // The maximum of 100 matches the percentage computed in the observer, and false makes the
        // progress bar determinate.
        builder.setSmallIcon(R.drawable.ic_admin_message_entry)
            .setContentTitle(StringUtils.getString(R.string.update_tip_title))
            .setContentText(StringUtils.getString(R.string.update_tip_content))
            .setAutoCancel(false)
            .setProgress(100, progress, false)
            .setFullScreenIntent(pendingIntent, true)
        mNotificationManager.notify(MSG_DOWNLOAD, builder.build())
    }

    /**
     * Shows a dialog on the current top activity that cannot be dismissed by cancel. The dialog is
     * skipped when there is no top activity or it is finishing or destroyed. Only the confirm
     * button leads to prepareToDownload, after the click is reported to the analytics helper.
     */
    internal fun askUpdate(appInfo: AppInfo) {
        Log.i(TAG, "checkNewVersion: askUpdate, description is ${appInfo.description}")
        ActivityUtils.getTopActivity()?.let {
            if (it.isFinishing || it.isDestroyed) {
                Log.i(TAG, "askUpdate: no activity to show dialog.")
                return
            }
            AlertDialog.Builder(it)
                .setTitle(R.string.update_title)
                .setMessage(appInfo.description)
                .setPositiveButton(R.string.update_confirm) { dialog: DialogInterface, which: Int ->
                    BsAutoTrackHelper.trackViewOnClick(dialog, which)
                    prepareToDownload(appInfo)
                }
                .setNegativeButton(R.string.update_cancel, null)
                .setCancelable(false)
                .show()
        } ?: Log.i(TAG, "askUpdate: no activity to show dialog.")
    }

    /**
     * isManually marks a check that the user asked for. Only such checks show toasts when busy,
     * offline, already up to date or failing; automatic checks show nothing but the update dialog.
     */
    @SuppressLint("CheckResult")
    fun checkNewVersion(isManually: Boolean) {
        Log.i(TAG, "checkNewVersion: isManually? $isManually, isDownloading? $mIsDownloading")
        if (mIsDownloading) {
            if (isManually)
                ToastUtils.showShort(R.string.update_tip_title)
            return
        }
        if (!NetworkUtils.isConnected()) {
            Log.i(TAG, "checkNewVersion: network unavailable.")
            if (isManually)
                ToastUtils.showShort(R.string.update_network_disable)
            return
        }
        // If the local version code cannot be read, the check is dropped with only a warning log.
        AppUtils.getAppInfo()?.versionCode?.let { currentVersion ->
            Log.i(TAG, "checkNewVersion: current version is $currentVersion")
            // The request runs on the io scheduler, and results arrive on the main thread, where
            // askUpdate builds its dialog.
            App.forumRepository
                .requireRemoteVersion(currentVersion.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ appInfo ->
                    Log.i(TAG, "checkNewVersion: onSuccess, ${appInfo.versioncode}")
                    // For example, a local version of 120 and a remote version of 121 set the flag
                    // and open the dialog; a remote version of 120 or lower clears it.
                    mHasNewVersion = appInfo.versioncode > currentVersion
                    Log.i(TAG, "checkNewVersion: has new version? $mHasNewVersion")
                    if (!mHasNewVersion) {
                        if (isManually)
                            ToastUtils.showShort(R.string.update_already_latest)
                    } else {
                        askUpdate(appInfo)
                    }
                }, {e ->
                    Log.e(TAG, "checkNewVersion: onError, $e")
                    if (isManually)
                        ToastUtils.showShort(R.string.update_network_disable)
                })
        } ?: Log.w(TAG, "checkNewVersion: get current version failed!")
    }

    /**
     * The file goes to the public Downloads folder under a fixed name, so this must run with
     * storage permission. The observer and receiver are registered after enqueue, so the stored id
     * is already set when they first fire.
     */
    internal fun enqueueDownload(apkUrl: String, versionCode: Int) {
        Log.i(TAG, "enqueueDownload.")
        // Makes sure the Downloads folder exists before the request targets it; the result of
        // mkdir is ignored.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdir()
        val request = DownloadManager.Request(Uri.parse(apkUrl))
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "blacksharkforum.apk")
        request.setMimeType("application/vnd.android.package-archive")
        request.allowScanningByMediaScanner()
        mApkInfo.downloadId = mDownloadManager.enqueue(request)
        mApkInfo.url = apkUrl
        mApkInfo.versionCode = versionCode
        Utils.getApp().contentResolver.registerContentObserver(CONTENT_URI, true, mDownloadChangeObserver)
        Utils.getApp().registerReceiver(mDownloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        sendDownloadNotification(0)
        // Set last, so checkNewVersion sees a running download only after every step above has
        // finished.
        mIsDownloading = true
    }

    /**
     * Blank urls are rejected. If the last download has the same url and version code and the
     * DownloadManager still returns a uri for it, that file is installed without downloading
     * again.
     */
    internal fun prepareToDownload(appInfo: AppInfo) {
        Log.i(TAG, "prepareToDownload.")
        val url = appInfo.url
        if (url.isNullOrBlank()) {
            Log.w(TAG, "prepareToDownload: invalid url!")
            return
        }
        if (mApkInfo.downloadId != -1L
            && mApkInfo.url == appInfo.url
            && mApkInfo.versionCode == appInfo.versioncode
            && mDownloadManager.getUriForDownloadedFile(mApkInfo.downloadId) != null) {

            Log.i(TAG, "prepareToDownload: already downloaded, install directly.")
            installApk()
            return
        }
        try {
            // The enqueue happens either right here, when the returned flag is true, or later from
            // the callback's granted method.
            val hasPermission = Util.dealPermission(Utils.getApp(),
                Permission.Group.STORAGE,
                object : Util.PermissionCallback {
                    override fun granted() {
                        Log.i(TAG, "prepareToDownload: permission granted, enqueue download.")
                        enqueueDownload(url, appInfo.versioncode)
                    }
                })
            Log.i(TAG, "prepareToDownload: has storage permission? $hasPermission")
            if (hasPermission)
                enqueueDownload(url, appInfo.versioncode)
        } catch (e: Util.PermissionFormatException) {
            // A PermissionFormatException ends the attempt with only a warning log.
            Log.w(TAG, "prepareToDownload: $e")
        }
    }

    /** Called when the settings screen closes; the object holds nothing of that screen to release. */
    fun closeInstance() {
    }

    /**
     * Does nothing when no id is stored or when the DownloadManager returns no uri for it.
     * Otherwise it starts the system installer from the application context.
     */
    fun reallyInstall() {
        Log.i(TAG, "reallyInstall.")
        if (mApkInfo.downloadId == -1L) {
            return
        }
        mDownloadManager.getUriForDownloadedFile(mApkInfo.downloadId)?.let { uri ->
            val apkIntent = Intent(Intent.ACTION_VIEW).apply {
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
                // context, not from an activity. The read grant lets the installer open the
                // content uri.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setDataAndType(uri, "application/vnd.android.package-archive")
            }
            Utils.getApp().startActivity(apkIntent)
            // Cleared only after the installer activity has been started.
            mHasNewVersion = false
        }
    }
}
