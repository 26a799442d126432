/*
 * Downloads an APK on a background thread with resume support: bytes go into a partial file, which
 * is renamed to the final APK name when complete and can then be checked and installed, either
 * normally or silently. doInBackground checks the network and prepares the save directory. It then
 * either reuses an APK already on disk or works out where to resume, fetches the total size,
 * streams a ranged GET into the partial file and publishes percentages. The volatile pause and
 * cancel flags are set from other threads and polled once per chunk. The retry counter and delay
 * survive the recursive retry calls. onProgressUpdate and onPostExecute relay the outcome to the
 * listener on the UI thread.
 */
package com.mivarex.appupdate.utils.downloadandinstall

import android.content.Context
import android.content.Intent
import android.os.AsyncTask

import com.mivarex.appupdate.enums.UpgradeErrorTypes
import com.mivarex.appupdate.feature.report.APIEventReport
import com.mivarex.appupdate.feature.report.APIEventReportType
import com.mivarex.appupdate.feature.upgrade.VersionUpgradeActivity
import com.mivarex.appupdate.main.BsuApplication
import com.mivarex.appupdate.utils.ApkCheckUtils
import com.mivarex.appupdate.utils.AppStateUtils
import com.mivarex.appupdate.utils.DefineUtils
import com.mivarex.appupdate.utils.FileUtil
import com.mivarex.appupdate.utils.NetTypeUtils

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.io.Serializable

import okhttp3.OkHttpClient
import okhttp3.Request

class BreakPointDownloadUtils(private val listener: DownloadStateListener) : AsyncTask<String, Int, Int>() {

    /**
     * Set only by pauseDownload and cancelDownload, read once per 1024-byte chunk; neither is ever
     * cleared, so a paused or canceled task cannot continue.
     */
    @Volatile private var isCanceled = false
    @Volatile private var isPaused = false
    /**
     * Highest percentage given to the listener so far, so the listener only sees strictly rising
     * values.
     */
    private var lastProgress: Int = 0

    /**
     * Error type from UpgradeErrorTypes that is handed to listener.onFailed when the result is
     * TYPE_FAILED.
     */
    private var failedType: Int = 0

    /**
     * Starts at 1 and grows before each recursive retry; retries happen only while it is below 5,
     * so at most four retries follow the first attempt.
     */
    private var retryTimes: Int = 1

    /**
     * Delay in milliseconds before the next retry, doubled each time: 2000, 4000, 8000, 16000.
     */
    private var retryLong: Long? = 2000

    /**
     * Result codes returned by doInBackground and dispatched in onPostExecute.
     */
    companion object {
        val TYPE_SUCCESS = 0
        var TYPE_FAILED = 1
            private set
        var TYPE_PAUSED = 2
            private set
        var TYPE_CANCELED = 3
            private set
    }

    @Override
    override fun onPreExecute() {
        super.onPreExecute()
    }

    /**
     * params: 0 download url, 1 apk file name, 2 apk md5, 3 apk size,
     * 4 install after download, 5 silent install, 6 stop retrying without network,
     * 7 response data handed to the upgrade screen.
     */
    @Override
    override fun doInBackground(vararg params: String): Int? {
        // Declared outside the try so the finally block can close them on every exit, including
        // the pause and cancel returns inside the read loop.
        var inputStream: InputStream? = null
        var savedFile: RandomAccessFile? = null

        // State 0 means no network, so the task fails before touching the disk.
        if (NetTypeUtils.getNetworkState(BsuApplication.getInstance().myContext ?: throw NullPointerException()) == 0) {
            failedType = UpgradeErrorTypes.EMPTY_NET_WORK_ERROR.type
            return TYPE_FAILED
        }
        val dir = File(DefineUtils.APK_SAVE_PATH)

        if (!dir.exists()) {
            val isOk = dir.mkdirs()
            if (!isOk) {
                return TYPE_FAILED
            }
        }

        var downloadedLength: Long = 0
        val downloadUrl = params[0]
        val fileName = params[1]

        // Partial download is fileName plus "bd"; only a complete download is renamed to apkFile.
        val file = File(DefineUtils.APK_SAVE_PATH + fileName + "bd")
        // 特殊情况特殊处理
        val apkFile = File(DefineUtils.APK_SAVE_PATH + fileName)
        // Three cases: a partial file means resume from its length; no partial, no APK and a
        // non-empty directory means wipe the directory and start from 0; otherwise try to reuse an
        // existing APK, falling through to a fresh download if that fails.
        if (file.exists()) {
            downloadedLength = file.length()
        } else if (!file.exists() && !apkFile.exists() && !FileUtil.isFileEmpty(DefineUtils.APK_SAVE_PATH)) {
            FileUtil.deleteDir(File(DefineUtils.APK_SAVE_PATH))
        } else {
            if (apkFile.exists()) {
                if (params[4] == "true") {
                    // 先检测老包，如果老包正确，就安装老包
                    val isApkCanInstall = installApk(DefineUtils.APK_SAVE_PATH + fileName, params[2], params[3].toLong())
                    if (isApkCanInstall) {
                        return TYPE_SUCCESS
                    }
                }
                if (params[5] == "true") {
                    // Silent install is used only while the app is in the background and the APK
                    // passes the check; the APK is deleted afterwards.
                    if (AppStateUtils.isBackground(getAppContext())
                            && checkNewApk(DefineUtils.APK_SAVE_PATH + fileName, params[2], params[3].toLong())) {
                        InstallApkSilent.installApkSilent(getAppContext(), DefineUtils.APK_SAVE_PATH + fileName)
                        FileUtil.deleteFile(DefineUtils.APK_SAVE_PATH + fileName)
                        return TYPE_SUCCESS
                    }
                }
            }
        }
        // A separate plain GET for the full size, which later divides the progress; any failure
        // gives 0 and ends the task.
        val contentLength = getContentLength(downloadUrl)
        if (contentLength == 0L) {
            failedType = UpgradeErrorTypes.DOWNLOAD_RESOURCE_IS_NULL.type
            return TYPE_FAILED
        }
        val client = OkHttpClient()
        // Asks for the bytes from the resume offset onward; a fresh download sends "bytes=0-".
        val request = Request.Builder().addHeader("RANGE", "bytes=$downloadedLength-").url(downloadUrl).build()
        try {
            val response = client.newCall(request).execute()
            if (response != null) {
                if (!response.isSuccessful) {
                    response.close()
                    failedType = UpgradeErrorTypes.DOWNLOAD_RESOURCE_IS_NULL.type
                    return TYPE_FAILED
                }
                // Only 206 means the server honoured the range; any other success code means the
                // whole file is coming, so writing restarts at offset 0.
                if (response.code() != 206) {
                    downloadedLength = 0
                }
                inputStream = response.body()!!.byteStream()
                savedFile = RandomAccessFile(file, "rw")
                savedFile.seek(downloadedLength)
                val b = ByteArray(1024)
                var total: Int = 0
                var len = inputStream.read(b)
                while (len != -1) {
                    // A pause or cancel takes effect at the next chunk; the partial file stays,
                    // and the finally block deletes it only on cancel.
                    if (isCanceled) {
                        return TYPE_CANCELED
                    } else if (isPaused) {
                        return TYPE_PAUSED
                    } else {
                        total += len
                        savedFile.write(b, 0, len)
                        // Example: 40000 bytes resumed, 10000 read now, contentLength 100000 gives
                        // (50000 * 100) / 100000 = 50.
                        val progress = ((total + downloadedLength) * 100 / contentLength).toInt()
                        publishProgress(progress)
                    }
                    len = inputStream.read(b)
                }
                val body = response.body() ?: throw NullPointerException()
                body.close()
                // After the rename, a later run finds the APK under its final name and takes the
                // reuse path.
                val isChangeFile = file.renameTo(File(DefineUtils.APK_SAVE_PATH + fileName))
                if (!isChangeFile) {
                    failedType = UpgradeErrorTypes.COMPLETE_RENAME_ERROR.type
                    return TYPE_FAILED
                }
                // The silent flag wins over the install flag; in the foreground, the silent path
                // returns success without installing.
                if (params[5] == "true") {
                    if (AppStateUtils.isBackground(getAppContext())) {
                        if (!checkNewApk(DefineUtils.APK_SAVE_PATH + fileName, params[2], params[3].toLong())) {
                            failedType = UpgradeErrorTypes.START_INSTALL_FAILED.type
                            return TYPE_FAILED
                        }
                        InstallApkSilent.installApkSilent(getAppContext(), DefineUtils.APK_SAVE_PATH + fileName)
                        FileUtil.deleteFile(DefineUtils.APK_SAVE_PATH + fileName)

                    }
                    return TYPE_SUCCESS
                } else if (params[4] == "true") {
                    val isApkCanInstall = installApk(DefineUtils.APK_SAVE_PATH + fileName, params[2], params[3].toLong())
                    if (isApkCanInstall) {
                        return TYPE_SUCCESS
                    } else {
                        failedType = UpgradeErrorTypes.START_INSTALL_FAILED.type
                        return TYPE_FAILED
                    }
                } else {
                    return TYPE_SUCCESS
                }
            }
        } catch (e: IOException) {
            Thread.sleep(1000)
            // 监听循环检测是否联网，只有处于联网状态进入下一次的循环
            if (params[6] == "true") {
                if (NetTypeUtils.getNetworkState(BsuApplication.getInstance().myContext ?: throw NullPointerException()) == 0) {
                    val intent = Intent(getAppContext(), VersionUpgradeActivity::class.java)
                    intent.putExtra("", 3)
                    intent.putExtra("upgrade_apk_path", DefineUtils.APK_SAVE_PATH + fileName)
                    intent.putExtra("upgrade_apk_name", fileName)
                    intent.putExtra("response_data", params[7] as Serializable)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    getAppContext().startActivity(intent)
                    failedType = UpgradeErrorTypes.NET_WORK_NO_WIFI.type
                    return TYPE_FAILED
                }
            } else if (params[4] == "true") {
                // Only network state 1 gets past these checks to the retry; state 0 and every
                // other state fail with different error types.
                if (NetTypeUtils.getNetworkState(BsuApplication.getInstance().myContext ?: throw NullPointerException()) == 0) {
                    failedType = UpgradeErrorTypes.EMPTY_NET_WORK_ERROR.type
                    return TYPE_FAILED
                } else if (NetTypeUtils.getNetworkState(BsuApplication.getInstance().myContext ?: throw NullPointerException()) != 0
                        && NetTypeUtils.getNetworkState(BsuApplication.getInstance().myContext ?: throw NullPointerException()) != 1) {
                    failedType = UpgradeErrorTypes.NET_WORK_NO_WIFI.type
                    return TYPE_FAILED
                }
            }
            // The retry runs on the same thread; the nested call reads the partial file's current
            // length again and resumes from there.
            if (retryTimes < 5) {
                try {
                    Thread.sleep(retryLong ?: throw NullPointerException())
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                retryTimes ++
                retryLong = (retryLong ?: throw NullPointerException()) * 2
                // The nested call's result is this call's result.
                return this.doInBackground(*params)
            }
            e.printStackTrace()
        } finally {
            // Runs after every return above, including the nested retry's return, so the outer
            // streams close only once the retries finish.
            try {
                inputStream?.close()
                savedFile?.close()
                if (isCanceled) {
                    file.delete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return TYPE_FAILED
    }

    @Override
    override fun onProgressUpdate(vararg values: Int?) {
        // publishProgress here always passes exactly one value.
        val progress = values[0] ?: throw NullPointerException()
        if (progress > lastProgress) {
            listener.onProgress(progress)
            lastProgress = progress
        }
    }

    @Override
    override fun onPostExecute(status: Int) {
        when (status) {
            TYPE_SUCCESS -> {
                APIEventReport.report(APIEventReportType.DOWNLOAD_COMPLETE.type, APIEventReportType.DOWNLOAD_COMPLETE.description)
                listener.onSuccess()
            }
            TYPE_FAILED -> listener.onFailed(failedType)
            TYPE_PAUSED -> listener.onPaused()
            TYPE_CANCELED -> listener.onCanceled()
        }
    }

    /**
     * A later resume needs a new task, which finds the "bd" file and continues from its length.
     */
    fun pauseDownload() {
        isPaused = true
    }

    /**
     * At the next chunk the task returns TYPE_CANCELED, and the finally block deletes the partial
     * file.
     */
    fun cancelDownload() {
        isCanceled = true
    }

    /**
     * Returns 0 for an IOException or a non-successful response, and closes the body before
     * returning.
     */
    private fun getContentLength(downloadUrl: String): Long {
        val client = OkHttpClient()
        val request = Request.Builder().url(downloadUrl).build()
        try {
            val response = client.newCall(request).execute()
            if (response == null || !response.isSuccessful) {
                response?.close()
                return 0
            }
            val contentLength = response.body()!!.contentLength()
            val body = response.body()
            body!!.close()
            response.close()
            return contentLength
        } catch (e: IOException) {
            e.printStackTrace()
            return 0
        }
    }

    private fun getAppContext(): Context {
        return BsuApplication.getInstance().myContext ?: throw NullPointerException()
    }

    /**
     * Returns false without installing when the size or md5 check fails.
     */
    private fun installApk(apkPath: String, md5: String, apkSize: Long?): Boolean {
        if (checkNewApk(apkPath, md5, apkSize)) {
            InstallApkHelper.installPackage(apkPath)
            return true
        }
        return false
    }

    /**
     * apkSize must be non-null; the callers here pass params[3].toLong(), so params[3] must parse
     * as a Long whenever an install path is reached.
     */
    private fun checkNewApk(path: String, md5: String, apkSize: Long?): Boolean {
        return ApkCheckUtils.checkNewApk(path, md5, apkSize!!)
    }
}
