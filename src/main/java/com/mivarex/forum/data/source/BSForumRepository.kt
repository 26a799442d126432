/*
 * Serves as the app's single gateway to the forum API and to a few values kept in local
 * preferences. Login runs Xiaomi OAuth, reads the Xiaomi profile, and exchanges the user id and
 * access token with the forum server. The resulting UserInfo is stored as JSON, and every other
 * bsForumApi call re-reads it to pick a session token. Outgoing post text gets [url] tags and is
 * URL-encoded before it is sent as a plain-text part. The board list and the first page of info
 * threads are cached as JSON in SPUtils, and queryRelatedForums searches only that board cache, so
 * it finds nothing until getBoards has emitted once.
 */
package com.mivarex.forum.data.source

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.OperationCanceledException
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log

import com.mivarex.forum.R
import com.mivarex.forum.data.AdminNoticeHolder
import com.mivarex.forum.data.AppInfo
import com.mivarex.forum.data.BoardHolder
import com.mivarex.forum.data.BoardsHolder
import com.mivarex.forum.data.Category
import com.mivarex.forum.data.CategoryHolder
import com.mivarex.forum.data.CommentDetail
import com.mivarex.forum.data.DirectConversationHolder
import com.mivarex.forum.data.DirectConversationListHolder
import com.mivarex.forum.data.Favorite
import com.mivarex.forum.data.Forum
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.InfoThreadHolder
import com.mivarex.forum.data.MsgLikeData
import com.mivarex.forum.data.MsgPostData
import com.mivarex.forum.data.Poll
import com.mivarex.forum.data.RelatedForumList
import com.mivarex.forum.data.SearchKeyword
import com.mivarex.forum.data.ThreadDetail
import com.mivarex.forum.data.ThreadListHolder
import com.mivarex.forum.data.ThreadPost
import com.mivarex.forum.data.UserInfo
import com.mivarex.forum.data.source.local.PreferenceHelper
import com.mivarex.forum.data.source.remote.BSForumApi
import com.mivarex.forum.data.source.xiaomi.MiProfile
import com.mivarex.forum.data.source.xiaomi.MiResult
import com.mivarex.forum.post.PostThreadResult
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.xiaomi.account.openauth.XMAuthericationException
import com.xiaomi.account.openauth.XiaomiOAuthResults
import com.xiaomi.account.openauth.XiaomiOAuthorize

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.EnumSet
import java.util.HashMap

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.nibor.autolink.LinkExtractor
import org.nibor.autolink.LinkSpan
import org.nibor.autolink.LinkType
import org.nibor.autolink.Span

/**
 * Needs ctx for the stored user info that PreferenceHelper reads and writes.
 * getAndroidXiaomiAccount and the Xiaomi login calls use the Context or Activity passed to them
 * instead.
 */
class BSForumRepository(private val ctx: Context, private val bsForumApi: BSForumApi) {

    /**
     * Passed to every XiaomiOAuthorize builder below and to callOpenApi, so both OAuth flows and
     * the profile call identify the same app with the same redirect URL.
     */
    private val XIAOMI_ACCOUNT_APP_ID = 0L
    private val XIAOMI_ACCOUNT_REDIRECT_URI = "http://forum.example"
    /**
     * Checked in checkGETACCOUNTPermission as an alternative to Manifest.permission.GET_ACCOUNTS;
     * holding either one is enough.
     */
    private val PERMISSION_GET_ACCOUNTS_PRIVILEGED = "android.permission.GET_ACCOUNTS_PRIVILEGED"

    /**
     * Tries fastOAuth first and falls back to the regular access-token flow in two cases: the
     * fastOAuth result reports error code -1002, or reading it throws XMAuthericationException.
     * Any other failure goes straight to onError. The body runs inside Observable.create, so it
     * runs on the subscribing thread. This emitter never calls onComplete itself; the UserInfo and
     * the completion both come from onXiaomiAuthenticated.
     */
    fun loginViaSysXiaomi(activity: Activity): Observable<UserInfo> = Observable.create {
        subscriber ->
        Log.i(TAG, "try with fastOAuth")
        // Uses the same app id, redirect URL and scope as the fallback builders below. Only this
        // builder sets skip-confirm and calls fastOAuth with the "token" response type.
        val future =
                XiaomiOAuthorize()
                        .setAppId(XIAOMI_ACCOUNT_APP_ID)
                        .setRedirectUrl(XIAOMI_ACCOUNT_REDIRECT_URI)
                        .setScope(intArrayOf(3, 1))
                        .setSkipConfirm(true)
                        .fastOAuth(activity, "token")
        try {
            // Reading result can throw the three exceptions caught at the end of this try. Only
            // the XMAuthericationException catch retries; the other two are reported.
            val result = future.result
            if (!result.hasError()) {
                Log.i(TAG, "fast oauth ok")
                onXiaomiAuthenticated(subscriber, result, activity.getApplicationContext())

            } else {
                val errorCode = result.getErrorCode()
                Log.i(TAG, "fastOAuth has error, code=$errorCode, message=${result.errorMessage}")
                // fall back to the regular OAuth flow
                if (errorCode == -1002) {
                    Log.i(TAG, "try with OAuth")
                    // This nested try has its own catches because it sits inside the outer try. If
                    // an XMAuthericationException escaped from here, the outer handler would start
                    // another OAuth attempt.
                    val future =
                            XiaomiOAuthorize()
                                    .setAppId(XIAOMI_ACCOUNT_APP_ID)
                                    .setRedirectUrl(XIAOMI_ACCOUNT_REDIRECT_URI)
                                    .setScope(intArrayOf(3, 1))
                                    .startGetAccessToken(activity)
                    try {
                        val result = future.result
                        if (result.hasError()) {
                            Log.i(TAG, "OAuth has error, code=${result.getErrorCode()}, message=${result.getErrorMessage()}")
                            subscriber.onError(Throwable(result.errorMessage))
                        } else {
                            Log.i(TAG, "OAuth ok")
                            onXiaomiAuthenticated(subscriber, result, activity.getApplicationContext())
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        subscriber.onError(e)
                    } catch (e: OperationCanceledException) {
                        e.printStackTrace()
                        subscriber.onError(e)
                    } catch (e: XMAuthericationException) {
                        e.printStackTrace()
                        subscriber.onError(e)
                    }
                } else {
                    // Any fastOAuth error code other than -1002 ends the login with the SDK's
                    // error message and no retry.
                    subscriber.onError(Throwable(result.errorMessage))
                }

            }
        } catch (e: IOException) {
            e.printStackTrace()
            subscriber.onError(e)
        } catch (e: OperationCanceledException) {
            e.printStackTrace()
            subscriber.onError(e)
        } catch (e: XMAuthericationException) {
            e.printStackTrace()
            Log.d("BSForumRepository", "without mi info app, try OAuth")

            // This retry is the last attempt. Its own failures, including another
            // XMAuthericationException, are sent to onError.
            val future =
                    XiaomiOAuthorize()
                            .setAppId(XIAOMI_ACCOUNT_APP_ID)
                            .setRedirectUrl(XIAOMI_ACCOUNT_REDIRECT_URI)
                            .setScope(intArrayOf(3, 1))
                            .startGetAccessToken(activity)
            try {
                val result = future.result
                if (!result.hasError()) {
                    Log.i(TAG, "oauth ok")
                    onXiaomiAuthenticated(subscriber, result, activity.getApplicationContext())

                } else {
                    Log.i(TAG, "oauth has error, code=${result.errorCode}, message=${result.errorMessage}")
                    subscriber.onError(Throwable(result.errorMessage))
                }
            } catch (e: IOException) {
                e.printStackTrace()
                subscriber.onError(e)
            } catch (e: OperationCanceledException) {
                e.printStackTrace()
                subscriber.onError(e)
            } catch (e: XMAuthericationException) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        }
    }

    /**
     * Runs only the regular access-token flow, the same one loginViaSysXiaomi falls back to, with
     * no fastOAuth attempt. Success and failure are handled the same way as in that fallback.
     */
    fun loginViaXiaomi(activity: Activity): Observable<UserInfo> = Observable.create {
        subscriber ->
        Log.i(TAG, "try with OAuth")
        val future =
                XiaomiOAuthorize()
                        .setAppId(XIAOMI_ACCOUNT_APP_ID)
                        .setRedirectUrl(XIAOMI_ACCOUNT_REDIRECT_URI)
                        .setScope(intArrayOf(3, 1))
                        .startGetAccessToken(activity)
        try {
            val result = future.result
            if (result.hasError()) {
                Log.i(TAG, "OAuth has error, code=${result.getErrorCode()}, message=${result.getErrorMessage()}")
                subscriber.onError(Throwable(result.errorMessage))
            } else {
                Log.i(TAG, "OAuth ok")
                onXiaomiAuthenticated(subscriber, result, activity.getApplicationContext())
            }
        } catch (e: IOException) {
            e.printStackTrace()
            subscriber.onError(e)
        } catch (e: OperationCanceledException) {
            e.printStackTrace()
            subscriber.onError(e)
        } catch (e: XMAuthericationException) {
            e.printStackTrace()
            subscriber.onError(e)
        }
    }

    /**
     * Second step shared by both login paths. It calls the Xiaomi profile open API with the access
     * token and MAC credentials, then parses the user id from the JSON. It then sends that id, as
     * a string, together with the access token to the forum server. The forum response's data
     * reaches the emitter only when errornum is "E00000"; any other code becomes onError carrying
     * errormsg.
     */
    private fun onXiaomiAuthenticated(subscriber: ObservableEmitter<UserInfo>, authResult: XiaomiOAuthResults, context: Context) {
        // fetch the user profile through the open api
        val future =
                XiaomiOAuthorize()
                        .callOpenApi(
                                context,
                                XIAOMI_ACCOUNT_APP_ID,
                                "/user/profile",
                                authResult.accessToken,
                                authResult.macKey,
                                authResult.macAlgorithm)
        try {
            // The open-API result is a JSON string. A malformed one is caught as
            // JsonSyntaxException below and passed to onError.
            val result = future.result
            Log.d("BSForumRepository", "login profile=$result")

            // The anonymous TypeToken subclass keeps the generic arguments of MiResult<MiProfile>
            // at runtime. Gson needs them to build a typed MiProfile for data rather than a
            // generic map.
            val type =
                    object : TypeToken<MiResult<MiProfile>>() {

                    }.type
            try {
                val miResult = Gson().fromJson<MiResult<MiProfile>>(result, type)

                val miUserId = miResult.data.userId

                // doOnNext runs before the observer's onNext. The UserInfo is therefore saved to
                // preferences before the subscriber receives it, so getCurrentUserToken sees the
                // new token as soon as the login emits.
                bsForumApi.loginViaXiaomi(miUserId.toString(), authResult.accessToken)
                        .doOnNext { t -> if (t.errornum == "E00000") saveAccountUserInfo(t.data) }.subscribe(object : Observer<HttpResult<UserInfo>> {

                    // The Disposable is not kept, so this inner forum request cannot be cancelled
                    // by disposing the outer login Observable.
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onError(e: Throwable) {
                        subscriber.onError(e)
                    }

                    override fun onNext(value: HttpResult<UserInfo>) {
                        Log.d("BSForumRepository", "value=$value")
                        if (value == null) {
                            subscriber.onError(Throwable("null resp"))
                        } else {
                            if (value.errornum == "E00000") {
                                subscriber.onNext(value.data)
                            } else {
                                subscriber.onError(Throwable(value.errormsg))
                            }
                        }
                    }

                    // Completion of the forum request is the only place where the login Observable
                    // completes.
                    override fun onComplete() {
                        subscriber.onComplete()
                    }
                })
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                subscriber.onError(e)
            }

        } catch (e: IOException) {
            e.printStackTrace()
            subscriber.onError(e)
        } catch (e: OperationCanceledException) {
            e.printStackTrace()
            subscriber.onError(e)
        } catch (e: XMAuthericationException) {
            e.printStackTrace()
            subscriber.onError(e)
        }
    }

    private var cachedThreads: List<Any> = emptyList()

    fun getBoards(): Observable<List<CategoryHolder>> {
        // Pattern shared by every API call below: when isTokenExpired reports true, the request
        // carries a null token; otherwise it carries the stored token, which may be an empty
        // string.
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi
        .getBoards(sessionToken)
        .map({ httpResult -> httpResult.data })
        .doOnNext { boardsHolder -> updateListCache(boardsHolder) }
        .flatMap { boardsHolder ->
            Observable.fromArray(boardsHolder.catlist)
            .map { categories -> categories.toCatHolderList(boardsHolder) }
        }
    }

    /**
     * Overwrites the previous cache on every getBoards response that reaches doOnNext; nothing
     * here ever expires it.
     */
    private fun updateListCache(boardsHolder: BoardsHolder) {
        val boardsJson = Gson().toJson(boardsHolder)
        SPUtils.getInstance().put(PREF_KEY_CATEGORY_LIST, boardsJson)
    }

    /**
     * Returns the whole HttpResult rather than only its data, so the caller sees errornum and
     * errormsg itself.
     */
    fun search(order: String?, page: Int, pageSize: Int, key: String): Observable<HttpResult<ThreadListHolder>> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.searchViaApi(order, key, page, pageSize, sessionToken)
    }

    /**
     * Makes no network call. It completes without emitting when there is no cache, when the cache
     * fails to parse, or when no forum name contains key. The match is a case-sensitive substring
     * test: key "Club" matches "Photo Club" but not "photo club".
     */
    fun queryRelatedForums(key: String): Observable<RelatedForumList> = Observable.create { emitter ->
        val s = SPUtils.getInstance().getString(PREF_KEY_CATEGORY_LIST)
        if (TextUtils.isEmpty(s)) {
            emitter.onComplete()
        } else {
            try {
                val list = Gson().fromJson(s, BoardsHolder::class.java).forumlist.filter { t ->
                    t.name.contains(key)
                }
                if (list == null || list.isEmpty()) {
                    emitter.onComplete()
                } else {
                    emitter.onNext(RelatedForumList(list))
                    emitter.onComplete()
                }
            } catch (jse: JsonSyntaxException) {
                jse.printStackTrace()
                emitter.onComplete()
            }
        }
    }

    /**
     * Builds one CategoryHolder per Category, in catlist order, each holding the forumlist entries
     * whose fid appears in that category's forums. Example: forums [3, 5] against forumlist fids
     * 5, 4, 3 gives forums 5 and 3, in forumlist order. An id with no matching forumlist entry is
     * dropped silently.
     */
    private fun List<Category>.toCatHolderList(cats: BoardsHolder): List<CategoryHolder> {
        val sectionHolders = ArrayList<CategoryHolder>()
        this.forEach { categories ->
            sectionHolders.add(CategoryHolder(categories.fid, categories.name, cats.forumlist.filter { it.fid in categories.forums }))
        }
        return sectionHolders
    }

    /**
     * Maps each response to its data. Only a page-1 response is written through saveToDisk, so the
     * stored copy is the latest first page. Later pages pass through unsaved.
     */
    fun getInfoThreads(page: Int, pageSize: Int): Observable<InfoThreadHolder> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        val netObservable = bsForumApi
                .getInfoThreads(page, pageSize, sessionToken)
                .map({ httpResult -> httpResult.data })
        val savingObservable = netObservable.doOnNext { infoThreadHolder ->
            if (page == 1) {

                saveToDisk(infoThreadHolder)
            }
        }
        val cacheObservable = getInfoThreadsCache()
        val remoteObservable = bsForumApi
                .getInfoThreads(page, pageSize, sessionToken)
                .map({ httpResult -> httpResult.data })
        return savingObservable;
    }

    private fun getInfoThreadsCache(): Observable<InfoThreadHolder> {
        Log.i(TAG, "getInfoThreadsCache")
        return Observable.create { emitter ->
            val infoJson = SPUtils.getInstance().getString(PREF_KEY_INFO_LIST, "")
            if (TextUtils.isEmpty(infoJson)) {
                emitter.onComplete()
            } else {
                try {
                    val infoThreadHolder = Gson().fromJson(infoJson, InfoThreadHolder::class.java)
                    emitter.onNext(infoThreadHolder)
                    emitter.onComplete()
                } catch (jse: JsonSyntaxException) {
                    emitter.onError(jse)
                }
            }
        }
    }

    /**
     * A null holder leaves the previous cached JSON untouched instead of clearing it.
     */
    private fun saveToDisk(data: InfoThreadHolder?) {
        Log.i(TAG, "saveToDisk")
        if (data != null) {
            SPUtils.getInstance().put(PREF_KEY_INFO_LIST, Gson().toJson(data))
        }

    }

    /**
     * Removes only the stored user info. The board cache, the info-thread cache and the search
     * history all stay in SPUtils.
     */
    fun logout() {
        Log.i(TAG, "logout")
        PreferenceHelper.removePreference(ctx, PREF_ACCOUNT_USERINFO)
    }

    /**
     * Stores the full UserInfo as JSON. getCurrentUserToken and isTokenExpired each parse it again
     * on every call; nothing keeps a parsed copy in memory.
     */
    private fun saveAccountUserInfo(userInfo: UserInfo) {
        PreferenceHelper.setStringPreference(ctx, PREF_ACCOUNT_USERINFO, Gson().toJson(userInfo))
    }

    fun getUserInfo(uid: Long): Observable<UserInfo> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.getUserInfo(uid, sessionToken).map({ res -> res.data })
    }

    fun updateUserProfile(gender: String?, mobile: String?, birthday: String?, address: String?, bio: String?,
                          wechat: String?): Observable<HttpResult<Unit>> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.updateUserProfile(gender, mobile, birthday, address, bio, wechat, sessionToken)
    }

    fun updateUsername(username: String): Observable<HttpResult<Unit>> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.updateUsername(username, sessionToken)
    }

    fun updateAvatar(avatar: File): Observable<HttpResult<Unit>> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()

        val requestBody = RequestBody.create(MediaType.parse("image/*"), avatar)
        val body = MultipartBody.Part.createFormData("avatar", avatar.name, requestBody)
        return bsForumApi.updateAvatar(body, sessionToken)
    }

    fun fetchDirectConversationList(page: Int, pageSize: Int): Observable<DirectConversationListHolder> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.getDirectConversationList(page, pageSize, sessionToken).map({ res -> res.data })
    }

    fun fetchAdminNoticeList(page: Int, pageSize: Int): Observable<AdminNoticeHolder> {
        Log.d("BSForumRepository", "fetch admin notices")
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.getAdminNotices(page, pageSize, sessionToken).map({ res -> res.data })
    }

    fun fetchConversationDetail(uid: Long, page: Int, pageSize: Int): Observable<DirectConversationHolder> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.getConversationDetail(uid, page, pageSize, sessionToken).map({ res -> res.data })
    }

    /**
     * The message gets [url] tags but, unlike sendReply and sendComment, it is passed as a plain
     * String without URL encoding.
     */
    fun sendDirectMessage(touid: Long, message: String): Observable<HttpResult<Unit>> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        val linkedMessage = linkingMessage(message)
        return bsForumApi.sendDirectMessage(touid, linkedMessage, sessionToken)
    }

    /**
     * Checks only that a non-empty token is stored; it never calls isTokenExpired.
     */
    fun isLoggedIn(): Boolean {
        return !TextUtils.isEmpty(getCurrentUserToken())
    }

    /**
     * Returns an empty string, never null, in three cases: no user info is stored, the stored text
     * is not valid JSON, or the parsed object has no token.
     */
    fun getCurrentUserToken(): String {

        val userInfo = PreferenceHelper.getStringPreference(ctx, PREF_ACCOUNT_USERINFO)
        val userInfoObj = try {
            Gson().fromJson<UserInfo>(userInfo, UserInfo::class.java)
        } catch (jse: JsonSyntaxException) {
            null
        }
        if (userInfoObj == null) {
            return ""
        }
        return userInfoObj.token ?: ""
    }

    /**
     * Returns true when no user info is stored or when it cannot be parsed. Otherwise the answer
     * comes from comparing the current time with token_expire, where a missing value is read as
     * -1.
     */
    private fun isTokenExpired(): Boolean {

        val userInfo = PreferenceHelper.getStringPreference(ctx, PREF_ACCOUNT_USERINFO)
        if (userInfo == null) {
            return true
        }
        val userInfoObj = try {
            Gson().fromJson<UserInfo>(userInfo, UserInfo::class.java)
        } catch (jse: JsonSyntaxException) {
            null
        }

        if (userInfoObj == null) {
            return true
        }
        return System.currentTimeMillis() <= (userInfoObj.token_expire ?: -1)
    }

    fun getTopicDetail(order: String?, tid: Long, page: Int, pagesize: Int): Observable<ThreadDetail> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.getTopicDetail(order, tid, page, pagesize, sessionToken).map { res -> res.data }
    }

    // Reply to a thread
    fun sendReply(tid: Long, pid: Long?, message: String): Observable<HttpResult<ThreadPost>> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        val linkedMessage = linkingMessage(message)

        // URLEncoder.encode without a charset uses the platform default encoding and turns spaces
        // into '+', so "a b" is sent as "a+b". The encoded text then goes out as a text/plain
        // body.
        val requestBody = RequestBody.create(MediaType.parse("text/plain"), URLEncoder.encode(linkedMessage))
        return bsForumApi.sendReply(tid, pid, requestBody, sessionToken)
    }

    // Wrap the URLs found in a message with [url] tags
    fun linkingMessage(message: String): String {
        // Only LinkType.URL is requested, so text the library would classify as its separate WWW
        // or email link types is left unwrapped.
        val spans: Iterable<Span> = LinkExtractor.builder()
                .linkTypes(EnumSet.of(LinkType.URL))
                .build()
                .extractSpans(message)
        val sb = StringBuilder()
        // extractSpans returns link and non-link spans that together cover the whole message in
        // order. Appending every span therefore rebuilds the message with only the links wrapped.
        // "see X now", with X a URL, becomes "see [url]X[/url] now". An empty message gives an
        // empty string.
        for (span in spans) {
            val text = message.substring(span.beginIndex, span.endIndex)
            if (span is LinkSpan) {
                sb.append("[url]")
                sb.append(text)
                sb.append("[/url]")
            } else {
                sb.append(text)
            }
        }
        return sb.toString()
    }

    // Send a comment
    fun sendComment(tid: Long, pid: Long?, message: String): Observable<HttpResult<ThreadPost>> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        val linkedMessage = linkingMessage(message)

        // Encoded exactly as in sendReply; the two methods differ only in the bsForumApi endpoint
        // they call.
        val requestBody = RequestBody.create(MediaType.parse("text/plain"), URLEncoder.encode(linkedMessage))
        return bsForumApi.sendComment(tid, pid, requestBody, sessionToken)
    }

    /**
     * Same tagging and encoding as sendComment. The images map of part names to bodies is
     * forwarded unchanged.
     */
    fun sendCommentWithImages(tid: Long, pid: Long?, message: String, images: HashMap<String, RequestBody>): Observable<HttpResult<ThreadPost>> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        val linkedMessage = linkingMessage(message)
        val requestBody = RequestBody.create(MediaType.parse("text/plain"), URLEncoder.encode(linkedMessage))
        return bsForumApi.sendCommentWithImages(tid, pid, requestBody, images, sessionToken)
    }

    // Vote for a thread
    fun sendVote(tid: Long, votes: String): Observable<HttpResult<Poll>> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.sendVotes(tid, votes, sessionToken)
    }

    fun addFavorite(tid: Long): Observable<HttpResult<Favorite>> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.addFavorite(tid, sessionToken)
    }

    fun deleteFavorite(tid: Long, favid: Int): Observable<HttpResult<Favorite>> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.deleteFavorite(tid, favid, sessionToken)
    }

    // Lookup a forum
    fun getForum(forumId: Int): Observable<Forum?> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        // Requests page 1 with page size 0 and keeps only res.data.forum, which the return type
        // allows to be null.
        return bsForumApi.getThreads(1, 0, forumId, null, null, sessionToken).map { res -> res.data.forum }
    }

    // Get hottest threads of some forum
    fun getHotThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.getThreads(page, pagesize, forumId, "heats", null, sessionToken).map { res -> res.data }
    }

    // Get newest threads of some forum
    fun getNewThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        // Identical to getHotThreads apart from the order string: "lastpost" here, "heats" there.
        return bsForumApi.getThreads(page, pagesize, forumId, "lastpost", null, sessionToken).map { res -> res.data }
    }

    /**
     * Same getThreads call as the hot and new lists, except the fourth argument is null and
     * "digest" goes in the fifth.
     */
    fun getDigestThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.getThreads(page, pagesize, forumId, null, "digest", sessionToken).map { res -> res.data }
    }

    /**
     * Subject and message are URL-encoded like replies, but the message is not passed through
     * linkingMessage, so its links get no [url] tags. The image overload is used only when imgs is
     * non-null and non-empty; an empty map takes the text-only call.
     */
    fun postToServer(subject: String, fid: Int, message: String, imgs: HashMap<String, RequestBody>?): Observable<HttpResult<PostThreadResult>> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()

        val requestBody0 = RequestBody.create(MediaType.parse("text/plain"), URLEncoder.encode(subject))
        val requestBody1 = RequestBody.create(MediaType.parse("text/plain"), URLEncoder.encode(message))
        return if (imgs != null && !imgs.isEmpty()) {
            Log.i("BSForumR", "there are some pics ===========> ")
            bsForumApi.sendPostThreadContent(requestBody0, fid, requestBody1, imgs, sessionToken)
        } else {
            Log.i("BSForumR", "there is not any pic ===========> ")
            bsForumApi.sendPostThreadContent(requestBody0, fid, requestBody1, sessionToken)
        }
    }

    // Get replies of a post
    fun getPostReply(pid: Long, page: Int, pageSize: Int): Observable<CommentDetail> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.getPostReply(pid, page, pageSize, sessionToken).map { res -> res.data }
    }

    // like a thread or comment
    fun likePost(tid: Long, pid: Long): Observable<HttpResult<Unit>> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.submitLike(tid, pid, 1, sessionToken)
    }

    // unlike a thread or comment
    fun unlikePost(tid: Long, pid: Long): Observable<HttpResult<Unit>>{
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        // Same request as likePost, with 2 passed to submitLike where likePost passes 1.
        return bsForumApi.submitLike(tid, pid, 2, sessionToken)
    }

    /**
     * Returns the first account whose type is named by R.string.accountType. It returns null when
     * neither accounts permission is granted, when no such account exists, or when the lookup
     * throws.
     */
    fun getAndroidXiaomiAccount(context: Context): Account? {
        var account: Account? = null
        try {
            if (!checkGETACCOUNTPermission(context)) {
                return null
            } else {
                val accountManager = AccountManager.get(context)
                val accounts = accountManager.getAccountsByType(context.getString(R.string.accountType))
                return if (accounts.isNotEmpty()) {
                    accounts[0]
                } else null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return account
    }

    fun getThreadsOfUser(page: Int, pageSize: Int, uid: Long): Observable<ThreadListHolder> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        // The three user thread lists differ only in the first argument to getThreadList: "thread"
        // here, "reply" and "praise" in the next two.
        return bsForumApi.getThreadList("thread",page, pageSize, uid, sessionToken).map { res -> res.data }
    }

    fun getRepliedCommentedThreadsOfUser(page: Int, pageSize: Int, uid: Long): Observable<ThreadListHolder> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.getThreadList("reply", page, pageSize, uid, sessionToken).map { res -> res.data }
    }

    fun getLikedThreadsOfUser(page: Int, pageSize: Int, uid: Long): Observable<ThreadListHolder> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.getThreadList("praise", page, pageSize, uid, sessionToken).map { res -> res.data }
    }

    /**
     * Key for the JSON string array of search keywords, oldest first. addSearchKeyword appends to
     * the end, and loadSearchHistory returns the list in the same order.
     */
    private val PREF_KEY_SEARCH_HISTORY = "com.mivarex.PREF_KEY_SEARCH_HISTORY"

    /**
     * Keeps at most 10 keywords. A repeated keyword is moved to the end instead of being stored
     * twice. At 10 entries, the first (oldest) entry is removed before the new keyword is appended. The list
     * is stored as a JSON array, and unreadable JSON starts a fresh list.
     */
    fun addSearchKeyword(keyword: String) {
        // Gson parses the JSON into a raw list, which gives an ArrayList whose JSON strings come
        // out as String. The unchecked cast therefore matches the arrays this class writes.
        val searchHistory: MutableList<String> = if (SPUtils.getInstance().contains(PREF_KEY_SEARCH_HISTORY)) {
            val historyJson = SPUtils.getInstance().getString(PREF_KEY_SEARCH_HISTORY)
            try {
                Gson().fromJson(historyJson, MutableList::class.java) as MutableList<String>
            } catch (jse: JsonSyntaxException) {
                jse.printStackTrace()
                ArrayList<String>()
            }
        } else {
            ArrayList<String>()
        }

        when {
            // The duplicate case is checked first. Re-adding a keyword that is already in a full
            // list of 10 moves it to the end and keeps all 10 instead of dropping the oldest.
            searchHistory.contains(keyword) -> {
                searchHistory.remove(keyword)
                searchHistory.add(keyword)
            }
            // Example: [k1 … k10] plus k11 becomes [k2 … k11], so the size never grows past 10.
            searchHistory.size >= 10 -> {
                searchHistory.removeAt(0)
                searchHistory.add(keyword)
            }
            else -> {
                searchHistory.add(keyword)
            }
        }

        val historyGson = Gson().toJson(searchHistory)
        SPUtils.getInstance().put(PREF_KEY_SEARCH_HISTORY, historyGson)
    }

    /**
     * An empty keyword is ignored. When the last keyword is removed, the key itself is deleted, so
     * later contains checks report no history, just as after clearSearchHistory. Unreadable JSON
     * is left in place.
     */
    fun removeSearchKeyword(keyword: String) {
        if (keyword.isNotEmpty() && SPUtils.getInstance().contains(PREF_KEY_SEARCH_HISTORY)) {
            val historyJson = SPUtils.getInstance().getString(PREF_KEY_SEARCH_HISTORY)
            try {
                val searchHistory =  Gson().fromJson(historyJson, MutableList::class.java) as MutableList<String>
                if (searchHistory.contains(keyword)) {
                    searchHistory.remove(keyword)
                    if (searchHistory.size > 0) {
                        val historyGson = Gson().toJson(searchHistory)
                        SPUtils.getInstance().put(PREF_KEY_SEARCH_HISTORY, historyGson)
                    } else {
                        SPUtils.getInstance().remove(PREF_KEY_SEARCH_HISTORY)
                    }
                }
            } catch (jse: JsonSyntaxException) {
                jse.printStackTrace()
            }
        }
    }

    fun clearSearchHistory () {
        if (SPUtils.getInstance().contains(PREF_KEY_SEARCH_HISTORY)) {
            SPUtils.getInstance().remove(PREF_KEY_SEARCH_HISTORY)
        }
    }

    /**
     * Reads preferences at call time, not on subscription. The returned Observable therefore emits
     * one snapshot list even if the history changes before anyone subscribes. Missing, empty or
     * unparseable history gives an empty list.
     */
    fun loadSearchHistory (): Observable<List<SearchKeyword>> {

        var searchHistory = ArrayList<String>()
        if (SPUtils.getInstance().contains(PREF_KEY_SEARCH_HISTORY)) {
            val historyJson = SPUtils.getInstance().getString(PREF_KEY_SEARCH_HISTORY)
            try {
                val searchHistoryJson =  Gson().fromJson(historyJson, MutableList::class.java) as List<String>
                if (!searchHistoryJson.isEmpty()) {
                    searchHistory.addAll(searchHistoryJson)
                }
            } catch (jse: JsonSyntaxException) {
                jse.printStackTrace()
            }
        }
        // blockingGet returns at once because fromIterable over an in-memory list is synchronous.
        // just then emits that single list and completes.
        val searchKeywordsObs = Observable.just(
                Observable.fromIterable(searchHistory).map { keyword -> SearchKeyword(keyword) }.toList().blockingGet()
        )
        return searchKeywordsObs
    }

    /**
     * Returns true when this app's own package holds either GET_ACCOUNTS or the privileged
     * variant. Any exception from PackageManager counts as not granted.
     */
    private fun checkGETACCOUNTPermission(context: Context): Boolean {
        var result = false
        try {
            val pm = context.packageManager
            val packageName = context.packageName
            val checkGetAccounts = pm.checkPermission(Manifest.permission.GET_ACCOUNTS, packageName)
            val checkPrivileged = pm.checkPermission(PERMISSION_GET_ACCOUNTS_PRIVILEGED, packageName)
            result = checkGetAccounts == PackageManager.PERMISSION_GRANTED || checkPrivileged == PackageManager.PERMISSION_GRANTED
        } catch (t: Throwable) {
            // treat any failure as permission denied
        }

        return result
    }

    fun getFavoriteThreads(uid: Long, page: Int, pageSize: Int): Observable<ThreadListHolder> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        // Like the other list getters, it drops errornum and errormsg and passes only res.data on
        // to the caller.
        return bsForumApi.getFavoriteThreads(uid, page, pageSize, sessionToken).map { res -> res.data }
    }

    fun getVotes(uid: Long, page: Int, pageSize: Int): Observable<ThreadListHolder> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.getVotes(uid, page, pageSize, sessionToken).map { res -> res.data }
    }

    fun reportThread(uid: Long, tid: Long, pid: Long, reason: String): Observable<HttpResult<Any>> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        // Returns the whole HttpResult, so the caller must read errornum itself to learn whether
        // the report was accepted.
        return bsForumApi.report(uid, tid, pid, reason, sessionToken)
    }

    fun requireRemoteVersion(version: String): Observable<AppInfo> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.getAppInfo(sessionToken).map { res -> res.data }
    }

    fun getMessagesOfLike(page: Int, pageSize: Int): Observable<MsgLikeData> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        // getMessagesOfLike and getMessagesOfPost share page and pageSize handling and differ only
        // in the endpoint and the data type they return.
        return bsForumApi.getMessagesOfLike(page, pageSize, sessionToken).map { res -> res.data }
    }

    fun getMessagesOfPost(page: Int, pageSize: Int): Observable<MsgPostData> {
        val sessionToken = if (isTokenExpired()) null else getCurrentUserToken()
        return bsForumApi.getMessagesOfPost(page, pageSize, sessionToken).map { res -> res.data }
    }

    /**
     * PREF_ACCOUNT_USERINFO is read and written through PreferenceHelper with ctx, while the other
     * two keys go through SPUtils' default instance.
     */
    companion object {
        private const val TAG = "BSForumRepository"
        private const val PREF_ACCOUNT_USERINFO = "com.mivarex.forum.PREF_ACCOUNT_USERINFO"
        private const val PREF_KEY_CATEGORY_LIST = "com.mivarex.PREF_KEY_CATEGORY_LIST"
        private const val PREF_KEY_INFO_LIST = "com.mivarex.PREF_KEY_INFO_LIST"
    }

}
