/*
 * Turns a JSON bug report passed in the "data" extra into a forum thread. onCreate parses the
 * report and calls post, which builds the title, the body and the image parts and uploads them
 * through App.forumRepository.postToServer. The upload runs on the io scheduler, and results are
 * handled on the main thread behind a spinner dialog. Every path dismisses the dialog and finishes
 * the activity, and success first opens the new thread.
 */
package com.mivarex.forum.bugreport

import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.data.BugReportBean
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.events.ProfileChangeEvent
import com.mivarex.forum.post.PostThreadResult
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.HashMap
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus

class BugReportCallActivity : BaseActivity() {

    companion object

    private fun post(bugReportBean: BugReportBean) {
        val pd = ProgressDialog(this)
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        pd.setCanceledOnTouchOutside(false)
        pd.setTitle(R.string.post_wait_hint)
        pd.setCancelable(true)
        pd.show()

        val typeId = 48

        var content = bugReportBean.content

        // With no title, the first 20 characters of the content are used: a 35-character content
        // gives its first 20, and an 8-character content is used whole.
        val title = if (TextUtils.isEmpty(bugReportBean.title))
            bugReportBean.content.substring(
                0,
                if (bugReportBean.content.length < 20) bugReportBean.content.length else 20
            )
        else
            bugReportBean.title

        val sb = StringBuilder(content)
        // The report metadata is appended as one [bug] tag with five fields separated by
        // semicolons.
        sb.append("\n[bug]${bugReportBean.issueId};${bugReportBean.module};${bugReportBean.frequency};${bugReportBean.time};${bugReportBean.contact}[/bug]")

        var args = HashMap<String, RequestBody>()
        // Counts only the images that are actually attached, so skipped files leave no gap: for
        // images a, b (inside the data dir) and c, a gets forum_pic0 and c gets forum_pic1.
        var number: Int = 0
        for (image in bugReportBean.images) {
            val file = File(image)
            if (isInAppDataDir(file)) {
                Log.w("BugReportCallActivity", "skip image in app data dir: $image")
                continue
            }
            // The key carries both the forum_picN name and the file name, and the placeholder
            // appended below refers to the same forum_picN.
            val key = "forum_pic" + number + "\";filename=\"" + file.name
            val value = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            args.put(key, value)
            sb.append("\n[attachimg]forum_pic${number}[/attachimg]")
            number++
        }

        val postToServerForNotNet =
            App.forumRepository.postToServer(title, typeId, sb.toString(), args)

        postToServerForNotNet
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : DisposableObserver<HttpResult<PostThreadResult>>() {
                override fun onComplete() {
                    pd.dismiss()
                    finish()
                }

                override fun onError(e: Throwable) {
                    Log.e("BugReportCallActivity", "post thread fail :${e.message}")
                    pd.dismiss()
                    finish()
                }

                override fun onNext(result: HttpResult<PostThreadResult>) {
                    pd.dismiss()
                    // E00000 marks success, and any other code shows the server's message and
                    // closes without navigating.
                    if (result.errornum == "E00000") {
                        Log.d("BugReportCallActivity", "post thread successful.")

                        App.navigator.gotoThreadDetail(this@BugReportCallActivity,result.data.tid)

                        EventBus.getDefault().post(ProfileChangeEvent())

                        finish()
                    } else {
                        Log.e("BugReportCallActivity", "post thread failed, errorCode = ${result.errornum}")
                        ToastUtils.showShort(result.errormsg)

                        finish()
                    }
                }

            })

    }

    private fun isInAppDataDir(file: File): Boolean {
        return try {
            // Canonical paths resolve ".." segments and symlinks, so a path that reaches the data
            // dir only through them is still caught.
            val base = File(applicationInfo.dataDir).canonicalPath
            val path = file.canonicalPath
            // Adding the separator stops a sibling directory whose name merely starts with the
            // same text from matching.
            path == base || path.startsWith(base + File.separator)
        } catch (e: java.io.IOException) {
            // A path that cannot be resolved counts as inside, so that image is skipped.
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val data = intent.getStringExtra("data")

        // A missing or empty extra closes the activity without posting anything.
        if (TextUtils.isEmpty(data)) {
            finish()
            return
        }

        val bugReportBean = Gson().fromJson<BugReportBean>(data, BugReportBean::class.java)

        post(bugReportBean)
    }

}
