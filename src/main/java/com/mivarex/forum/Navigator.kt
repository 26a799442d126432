/*
 * Builds and starts Android intents that move the user between the forum's own screens, other
 * installed apps and web pages. Each public method makes one intent, fills it with extras that the
 * target reads by string key, and starts it from the given context. Links go through
 * handleUrlRoute, which uses isForumThreadUrl and retrieveThreadId to open a thread screen and
 * otherwise falls back to the in-app browser. Intents aimed at other apps are first checked with
 * resolveActivity, and are dropped or answered with a toast when nothing handles them. The class
 * has no instance fields, so calls may come in any order; only showThreadResponseBar expects a
 * result back.
 */
package com.mivarex.forum

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.forum.common.ShareDialog
import com.mivarex.forum.data.UserInfo
import com.mivarex.forum.detail.CommentDetailActivity
import com.mivarex.forum.detail.InternalBrowser
import com.mivarex.forum.detail.TaskCenterActivity
import com.mivarex.forum.detail.ThreadDetailActivity
import com.mivarex.forum.detail.ThreadResponseActivity
import com.mivarex.forum.detail.UserDetailActivity
import com.mivarex.forum.events.AutoRefreshEvent
import com.mivarex.forum.forums.ForumsActivity
import com.mivarex.forum.forums.LightTopicActivity
import com.mivarex.forum.message.AdminNoticesActivity
import com.mivarex.forum.message.ConversationActivity
import com.mivarex.forum.my.AccountUtils
import com.mivarex.forum.my.MedalWallActivity
import com.mivarex.forum.my.MyInfoActivity
import com.mivarex.forum.my.MyThreadActivity
import com.mivarex.forum.my.UserExActivity
import com.mivarex.forum.my.UserPointsActivity
import com.mivarex.forum.post.PostThreadsActivity
import com.mivarex.forum.search.SearchActivity
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * centralized arbitrator of navigation within the application.
 */

class Navigator {

    /**
     * When context is null nothing happens. gotoMyProfile is a public pass-through to this method.
     */
    private fun gotoMyPage(context: Context?) {
        context?.let {
            val intent = Intent(it, MyInfoActivity::class.java)
            it.startActivity(intent)
        }
    }

    /**
     * Plain prefix test against two fixed thread-view addresses, one https on a custom port and
     * one http. Any other scheme, host, port or parameter order returns false, so handleUrlRoute
     * sends such links to the internal browser even when they carry a tid.
     */
    private fun isForumThreadUrl(url: String): Boolean {
        if (url.startsWith("https://bbsapi.forum.example:1443/forum.php?mod=viewthread&tid=")
                || url.startsWith("http://bbs.forum.example/forum.php?mod=viewthread&tid=")) {
            return true
        }
        return false
    }

    /**
     * Reads the tid query parameter, so a link ending in "tid=123" gives 123. A missing parameter
     * makes !! throw, and a non-numeric value makes valueOf throw. Both are caught and printed,
     * and 0 is returned, which handleUrlRoute treats as "not a thread".
     */
    private fun retrieveThreadId(url: String): Long {
        try {
            val uri: Uri = Uri.parse(url)
            return java.lang.Long.valueOf(uri.getQueryParameter("tid")!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return 0
    }

    companion object {

        /**
         * Passed to startActivityForResult in showThreadResponseBar. The calling activity's
         * onActivityResult has to compare requestCode against this value to pick out the reply
         * screen's result.
         */
        const val REQUEST_CODE_RESPONSE_THREAD = 666

        /**
         * Log tag for the invalid-URL errors written by the browser methods.
         */
        const val TAG = "Navigator"

        val POST_THREAD = 0
        var POST_CATEGORY: Int = 1
            private set
    }


    fun gotoAdminMessages(context: Context?) {
        context?.let {
            val intent = Intent(it, AdminNoticesActivity::class.java)
            it.startActivity(intent)
        }
    }

    /**
     * The forum id goes under "board_fid", the same key that gotoLightTopick uses. The analytics
     * event is sent after the screen has been started, and only when App.getPermission(context)
     * returns true. Its payload is a JSON object with a single icon_url field.
     */
    fun gotoBoardDetail(context: Context, boardId: Int) {
        val intent = Intent(context, ForumsActivity::class.java)
        intent.putExtra("board_fid", boardId)
        context.startActivity(intent)

        val object_mall_item: JSONObject
        object_mall_item = JSONObject()
        object_mall_item.put("icon_url", "/forum/mivaRexActivity")
        if (App.getPermission(context)) {
            BsEventAgent.getInstance(context)
                    .onEvent(
                            1570004L,
                            object_mall_item.toString()
                    )
        }
    }

    /**
     * The extra keys come from ConversationActivity's own constants rather than literals, so
     * sender and receiver share them.
     */
    fun gotoConversation(context: Context, uid: Long, username: String) {
        val intent = Intent(context, ConversationActivity::class.java)
        intent.putExtra(ConversationActivity.EXTRA_UID, uid)
        intent.putExtra(ConversationActivity.EXTRA_USERNAME, username)
        context.startActivity(intent)
    }

    fun gotoLightTopick(context: Context, boardId: Int) {
        val intent = Intent(context, LightTopicActivity::class.java)
        intent.putExtra("board_fid", boardId)
        context.startActivity(intent)
    }

    fun gotoMainActivity(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra("isShowAdd", false)
        context.startActivity(intent)
    }

    /**
     * Favorites and votes both open MyThreadActivity. They differ only in my_type (1 here, 0 in
     * gotoMyVotes) and in bbs_title, which is passed as a string resource id (an Int), not as
     * text.
     */
    fun gotoMyFavorite(context: Context?, uid: Long) {
        context?.let {
            val intent = Intent(it, MyThreadActivity::class.java)
            intent.putExtra("bbs_uid", uid)
            intent.putExtra("bbs_title", R.string.my_favorites)
            intent.putExtra("my_type", 1)
            it.startActivity(intent)
        }
    }

    fun gotoMyMedalWall(context: Context?, uid: Long) {
        context?.let {
            val intent = Intent(it, MedalWallActivity::class.java)
            intent.putExtra("UID", uid)
            it.startActivity(intent)
        }
    }

    fun gotoMyProfile(context: Context?) {
        gotoMyPage(context)
    }

    fun gotoMyVotes(context: Context?, uid: Long) {
        context?.let {
            val intent = Intent(it, MyThreadActivity::class.java)
            intent.putExtra("bbs_uid", uid)
            intent.putExtra("bbs_title", R.string.my_votes)
            intent.putExtra("my_type", 0)
            it.startActivity(intent)
        }
    }

    /**
     * The post id goes under "pid" and tpid under "thread_pid".
     */
    fun gotoPostDetails(context: Context?, pid: Long, tpid: Long) {
        val intent = Intent(context, CommentDetailActivity::class.java)
        intent.putExtra("pid", pid)
        intent.putExtra("thread_pid", tpid)
        context?.startActivity(intent)
    }

    /**
     * When dataIntent is supplied, it is started as it is, so the caller must already have set its
     * target and extras. Otherwise a bare PostThreadsActivity intent is used. Unlike
     * gotoBoardDetail, the permission-gated analytics event is sent before the screen starts.
     */
    fun gotoPostThread(context: Context, postAction: Int, dataIntent: Intent? = null) {
        val postThreadIntent = dataIntent ?: Intent(context, PostThreadsActivity::class.java)

        val object_mall_item: JSONObject
        object_mall_item = JSONObject()
        object_mall_item.put("icon_url", "forum/postthread")
        if (App.getPermission(context)) {
            BsEventAgent.getInstance(context)
                    .onEvent(
                            1570004L,
                            object_mall_item.toString()
                    )
        }
        context.startActivity(postThreadIntent)
    }

    /**
     * Three outcomes. An empty pkgName shows the invalid_params toast. If no activity in the fixed
     * package handles the details action, the no_agent toast is shown. Otherwise that activity
     * starts with the package name and route_source "banner".
     */
    fun gotoPromotion(context: Context, pkgName: String) {
        if (!TextUtils.isEmpty(pkgName)) {
            val gotoIntent = Intent("com.mivarex.bsamagent.action.DETAILS")
            gotoIntent.setPackage("com.mivarex.bsamagent")
            // MATCH_DEFAULT_ONLY limits the check to activities that accept the default category,
            // which is what startActivity needs for an implicit intent.
            val resolveInfo = context.packageManager.resolveActivity(gotoIntent, PackageManager.MATCH_DEFAULT_ONLY)
            if (resolveInfo != null) {
                try {
                    gotoIntent.putExtra("promotion_pkg_name", pkgName)
                    gotoIntent.putExtra("route_source", "banner")
                    context.startActivity(gotoIntent)
                } catch (exception: ActivityNotFoundException) {
                    exception.printStackTrace()
                }
            } else {
                ToastUtils.showShort(R.string.no_agent)
            }
        } else {
            ToastUtils.showShort(R.string.invalid_params)
        }
    }

    fun gotoSearch(context: Context?) {
        val intent = Intent(context, SearchActivity::class.java)
        context?.startActivity(intent)
    }

    /**
     * 0 opens the task page, any other state the points detail page
     */
    fun gotoTaskCenter(context: Activity?, state: Int) {
        // Order of checks: no network shows hint_network_err. If the user is logged out, the login
        // flow runs first. A non-null UserInfo posts AutoRefreshEvent so that subscribers reload,
        // then this method calls itself with the same state, now logged in. A null UserInfo ends
        // the flow silently.
        context?.let {
            if (NetworkUtils.isConnected()) {
                if (!App.forumRepository.isLoggedIn()) {
                    AccountUtils().goToLogin { info: UserInfo? ->
                        if (info != null) {
                            EventBus.getDefault().post(AutoRefreshEvent())
                            gotoTaskCenter(it, state)
                        }
                    }
                } else {
                    val url: String
                    if (state == 0) {
                        url = "https://taskcenter.forum.example/task/app/page/v1"
                    } else {
                        url = "https://taskcenter.forum.example/task/app/points/detail/page/v1"
                    }
                    // The return value is "" on success, so a non-blank message only appears when
                    // the URL fails RegexUtils.isURL, and it is then shown as a toast.
                    val message = gotoTaskCenterBrowser(it, url, it.getString(R.string.taskCenter))
                    if (message != null && !message.isBlank()) {
                        ToastUtils.showShort(message)
                    }
                }
            } else {
                ToastUtils.showShort(R.string.hint_network_err)
            }
        }
    }

    /**
     * Same contract as the three-argument viewUrlInInternalBrowser, but it targets
     * TaskCenterActivity. The URL is wrapped in a Bundle under "url", and that bundle goes under
     * the extra "bundle". The title is added only when non-empty. The method returns "" or an
     * error string and leaves the decision to show it to the caller.
     */
    fun gotoTaskCenterBrowser(context: Context, url: String, title: String): String {
        if (RegexUtils.isURL(url)) {
            val bundle = Bundle()
            bundle.putString("url", url)
            val intent = Intent(context, TaskCenterActivity::class.java)
            intent.putExtra("bundle", bundle)
            if (!StringUtils.isEmpty(title)) {
                intent.putExtra("extra_web_title", title)
            }
            context.startActivity(intent)
            return ""
        } else {
            Log.e(TAG, "invalid url: $url")
            return context.getString(R.string.error_disable_h5_url)
        }
    }

    /**
     * The thread id goes under "topic_tid".
     */
    fun gotoThreadDetail(context: Context, threadId: Long) {
        val intent = Intent(context, ThreadDetailActivity::class.java)
        intent.putExtra("topic_tid", threadId)
        context.startActivity(intent)
    }

    fun gotoUserDetail(context: Context?, uid: Long) {
        context?.let {
            val intent = Intent(it, UserDetailActivity::class.java)
            intent.putExtra("bbs_uid", uid)
            it.startActivity(intent)
        }
    }

    /**
     * The nullable gid is forwarded as it is, so the receiver must cope with a missing value.
     */
    fun gotoUserEx(context: Context?, gid: Int?) {
        context?.let {
            val intent = Intent(it, UserExActivity::class.java)
            intent.putExtra("gid", gid)
            it.startActivity(intent)
        }
    }

    fun gotoUserPoints(context: Context?) {
        context?.let {
            val intent = Intent(it, UserPointsActivity::class.java)
            it.startActivity(intent)
        }
    }

    /**
     * Example: a matching thread link with tid=42 opens the thread detail for 42. A link whose tid
     * is 0, missing or non-numeric, or any other link, opens in the internal browser with no
     * title.
     */
    fun handleUrlRoute(context: Context, url: String) {
        if (isForumThreadUrl(url)) {
            val tid = retrieveThreadId(url)
            if (tid > 0) {
                gotoThreadDetail(context, tid)
            } else {
                viewUrlInInternalBrowser(context, url)
            }
        } else {
            viewUrlInInternalBrowser(context, url)
        }
    }

    /**
     * Opens a market details URI for the package in any app that handles it. An empty name or no
     * handler ends silently, with no message.
     */
    fun openAppDetailPageInStore(context: Context, pkgname: String) {
        if (!TextUtils.isEmpty(pkgname)) {
            val storeIntent = Intent(Intent.ACTION_VIEW)
            storeIntent.data = Uri.parse("market://details?id=$pkgname")
            val resolveInfo = context.packageManager.resolveActivity(storeIntent, PackageManager.MATCH_DEFAULT_ONLY)
            if (resolveInfo != null) {
                try {
                    context.startActivity(storeIntent)
                } catch (exception: ActivityNotFoundException) {
                    exception.printStackTrace()
                }
            }
        }
    }

    /**
     * Same as openAppDetailPageInStore, but setPackage pins the intent to a single app. If that
     * app is absent, resolveActivity returns null and nothing happens.
     */
    fun openGameDetailPageInMiGameCenter(context: Context, pkgname: String) {
        if (!TextUtils.isEmpty(pkgname)) {
            val storeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("migamecenter://details?pkgname=$pkgname"))
            storeIntent.setPackage("com.xiaomi.gamecenter")
            val resolveInfo = context.packageManager.resolveActivity(storeIntent, PackageManager.MATCH_DEFAULT_ONLY)
            if (resolveInfo != null) {
                try {
                    context.startActivity(storeIntent)
                } catch (exception: ActivityNotFoundException) {
                    exception.printStackTrace()
                }
            }
        }
    }

    /**
     * The thumbnail extra is set only when thumbnailUrl is non-null, so ShareDialog sees the key
     * as absent otherwise.
     */
    fun shareUrl(context: Context, url: String, title: String, desc: String, thumbnailUrl: String?) {
        val shareDialogIntent = Intent(context, ShareDialog::class.java)
        shareDialogIntent.putExtra("key_share_url", url)
        shareDialogIntent.putExtra("key_share_title", title)
        shareDialogIntent.putExtra("key_share_description", desc)
        thumbnailUrl?.let { shareDialogIntent.putExtra("key_share_thumbnail", thumbnailUrl) }
        context.startActivity(shareDialogIntent)
    }

    /**
     * Needs an Activity because of startActivityForResult. The uploadImages flag goes under
     * "is_reply". rpid is added only when non-null, so a missing key tells the reply screen there
     * is no parent post.
     */
    fun showThreadResponseBar(activity: Activity, uploadImages: Boolean, tid: Long, rpid: Long?, hint: String) {
        val intent = Intent(activity, ThreadResponseActivity::class.java)
        intent.putExtra("is_reply", uploadImages)
        intent.putExtra("tid", tid)
        rpid?.let { intent.putExtra("rpid", rpid) }
        intent.putExtra("editor_hint", hint)
        activity.startActivityForResult(intent, REQUEST_CODE_RESPONSE_THREAD)
    }

    /**
     * Hands the URL to an external app through ACTION_VIEW. An invalid URL is only logged, and a
     * missing handler is silent.
     */
    fun viewUrlInBrowser(context: Context, url: String) {
        if (RegexUtils.isURL(url)) {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            val resolveInfo = context.packageManager.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)
            if (resolveInfo != null) {
                try {
                    context.startActivity(browserIntent)
                } catch (exception: ActivityNotFoundException) {
                    exception.printStackTrace()
                }
            }
        } else {
            Log.e(TAG, "invalid url: $url")
        }
    }

    /**
     * Passes an empty title, so no extra_web_title is set. The error string is dropped, so callers
     * get no feedback on an invalid URL.
     */
    fun viewUrlInInternalBrowser(context: Context, url: String) {
        viewUrlInInternalBrowser(context, url, "")
    }

    /**
     * Returns "" after starting InternalBrowser, or the error_disable_h5_url text when
     * RegexUtils.isURL rejects the URL.
     */
    fun viewUrlInInternalBrowser(context: Context, url: String, title: String): String {
        if (RegexUtils.isURL(url)) {
            val bundle = Bundle()
            bundle.putString("url", url)
            val intent = Intent(context, InternalBrowser::class.java)
            intent.putExtra("bundle", bundle)
            if (!StringUtils.isEmpty(title)) {
                intent.putExtra("extra_web_title", title)
            }
            context.startActivity(intent)
            return ""
        } else {
            Log.e(TAG, "invalid url: $url")
            return context.getString(R.string.error_disable_h5_url)
        }
    }
}
