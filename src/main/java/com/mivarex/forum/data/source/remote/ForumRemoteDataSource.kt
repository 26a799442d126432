/*
 * Talks to the forum's remote API for the app's data layer and keeps a little account and search
 * state in preferences. Most calls read the stored user record to get a token, build a JSON body,
 * encrypt it with a fresh timestamp through EncryptUtil, and hand it to the Retrofit service. Many
 * then unwrap the HttpResult envelope into its data. Xiaomi OAuth login runs inside
 * Observable.create: the OAuth flow, then a profile lookup, then the forum login, whose user
 * record is saved. Forum categories and search history are cached as JSON in SPUtils and read back
 * by other methods here.
 */
package com.mivarex.forum.data.source.remote

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.OperationCanceledException
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log

import com.mivarex.appupdate.utils.ToastUtil
import com.mivarex.forum.R
import com.mivarex.forum.data.AdminNoticeHolder
import com.mivarex.forum.data.AppInfo
import com.mivarex.forum.data.BoardHolder
import com.mivarex.forum.data.BoardsHolder
import com.mivarex.forum.data.CategoryHolder
import com.mivarex.forum.data.CommentDetail
import com.mivarex.forum.data.CommentHide
import com.mivarex.forum.data.CommonMedalsResp
import com.mivarex.forum.data.DirectConversationHolder
import com.mivarex.forum.data.DirectConversationListHolder
import com.mivarex.forum.data.EmptyHolder
import com.mivarex.forum.data.Favorite
import com.mivarex.forum.data.Forum
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.InfoThreadHolder
import com.mivarex.forum.data.LightTopicThreadBean
import com.mivarex.forum.data.MedalDetailBean
import com.mivarex.forum.data.MedalDetailResp
import com.mivarex.forum.data.MedalList
import com.mivarex.forum.data.MedalLogsResp
import com.mivarex.forum.data.MedalRuleResp
import com.mivarex.forum.data.MsgLikeData
import com.mivarex.forum.data.MsgPostData
import com.mivarex.forum.data.Poll
import com.mivarex.forum.data.PostHide
import com.mivarex.forum.data.PostStamp
import com.mivarex.forum.data.RelatedForumList
import com.mivarex.forum.data.SearchKeyword
import com.mivarex.forum.data.SyncData
import com.mivarex.forum.data.TestEncrypt
import com.mivarex.forum.data.ThreadDetail
import com.mivarex.forum.data.ThreadListHolder
import com.mivarex.forum.data.ThreadPost
import com.mivarex.forum.data.UserExBean
import com.mivarex.forum.data.UserInfo
import com.mivarex.forum.data.UserPointsBean
import com.mivarex.forum.data.datasource.ForumDataSource
import com.mivarex.forum.data.source.local.PreferenceHelper
import com.mivarex.forum.data.source.xiaomi.MiProfile
import com.mivarex.forum.data.source.xiaomi.MiResult
import com.mivarex.forum.post.PostThreadResult
import com.mivarex.forum.retrofit.ForumRetrofitService
import com.mivarex.forum.utils.EncryptUtil
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.xiaomi.account.openauth.XMAuthericationException
import com.xiaomi.account.openauth.XiaomiOAuthResults
import com.xiaomi.account.openauth.XiaomiOAuthorize

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.util.EnumSet

import kotlin.jvm.JvmStatic

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject
import org.nibor.autolink.LinkExtractor
import org.nibor.autolink.LinkSpan
import org.nibor.autolink.LinkType

/**
 * One instance per process, reached through getInstance. Every token, first-post flag and cached
 * user read goes through the JSON user record stored under the PREF_ACCOUNT_USERINFO preference
 * key.
 */
class ForumRemoteDataSource private constructor(private val mContext: Context) : ForumDataSource {
    /**
     * Built on first use, not in the constructor. The factory receives this data source itself.
     */
    private val mForumWebService: ForumRetrofitService.BSForumApi by lazy {
        ForumRetrofitService.createForumWebService(this)
    }

    override fun logout() {

    }

    /**
     * Tries fastOAuth first and falls back to the regular access-token flow in two cases: when
     * fastOAuth returns error code -1002, and when it throws XMAuthericationException. Any other
     * fastOAuth error or exception ends the stream with onError. On success, onXiaomiAuthenticated
     * takes over and emits the forum user.
     */
    override fun loginViaSysXiaomi(activity: Activity): Observable<UserInfo> {
        return Observable.create { subscriber ->
            Log.i(TAG, "try with fastOAuth")
            val future = XiaomiOAuthorize()
                .setAppId(XIAOMI_APP_ID)
                .setRedirectUrl("http://forum.example")
                .setScope(intArrayOf(3, 1))
                .setSkipConfirm(true)
                .fastOAuth(activity, "token")
            try {
                // The future's result is read synchronously inside the create block, so the
                // subscribing thread waits here until the OAuth step ends.
                val result = future.result
                if (!result.hasError()) {
                    Log.i(TAG, "fast oauth ok")
                    onXiaomiAuthenticated(subscriber, result, activity.applicationContext)
                } else {
                    val errorCode = result.errorCode
                    val errorMessage = result.errorMessage
                    Log.i(TAG, "fastOAuth has error, code=$errorCode, message=$errorMessage")
                    if (errorCode == -1002) {
                        // fall back to the regular OAuth flow
                        Log.i(TAG, "try with OAuth")
                        val future2 = XiaomiOAuthorize()
                            .setAppId(XIAOMI_APP_ID)
                            .setRedirectUrl("http://forum.example")
                            .setScope(intArrayOf(3, 1))
                            .startGetAccessToken(activity)
                        try {
                            val result2 = future2.result
                            if (!result2.hasError()) {
                                Log.i(TAG, "OAuth ok")
                                onXiaomiAuthenticated(subscriber, result2, activity.applicationContext)
                            } else {
                                Log.i(TAG, "OAuth has error, code=" + result2.errorCode + ", message=" + result2.errorMessage)
                                subscriber.onError(Throwable(result2.errorMessage))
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
                        // Any fastOAuth error code other than -1002 is reported as is, with no
                        // second attempt.
                        subscriber.onError(Throwable(errorMessage))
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
                // An XMAuthericationException from fastOAuth is not passed on. It starts the same
                // regular OAuth flow as the -1002 branch, with its own exception handling.
                Log.d(TAG, "without mi info app, try OAuth")
                val future2 = XiaomiOAuthorize()
                    .setAppId(XIAOMI_APP_ID)
                    .setRedirectUrl("http://forum.example")
                    .setScope(intArrayOf(3, 1))
                    .startGetAccessToken(activity)
                try {
                    val result2 = future2.result
                    if (!result2.hasError()) {
                        Log.i(TAG, "oauth ok")
                        onXiaomiAuthenticated(subscriber, result2, activity.applicationContext)
                    } else {
                        Log.i(TAG, "oauth has error, code=" + result2.errorCode + ", message=" + result2.errorMessage)
                        subscriber.onError(Throwable(result2.errorMessage))
                    }
                } catch (e1: IOException) {
                    e1.printStackTrace()
                    subscriber.onError(e1)
                } catch (e1: OperationCanceledException) {
                    e1.printStackTrace()
                    subscriber.onError(e1)
                } catch (e1: XMAuthericationException) {
                    e1.printStackTrace()
                    subscriber.onError(e1)
                }

            }

        }
    }

    /**
     * Same as the fallback path of loginViaSysXiaomi, without trying fastOAuth. A successful
     * result goes to onXiaomiAuthenticated, and every failure goes to onError.
     */
    override fun loginViaXiaomi(activity: Activity): Observable<UserInfo> {
        return Observable.create { subscriber ->
            Log.i(TAG, "try with OAuth")
                val future2 = XiaomiOAuthorize()
                    .setAppId(XIAOMI_APP_ID)
                    .setRedirectUrl("http://forum.example")
                    .setScope(intArrayOf(3, 1))
                    .startGetAccessToken(activity)
                try {
                    val result2 = future2.result
                    if (!result2.hasError()) {
                        Log.i(TAG, "OAuth ok")
                        onXiaomiAuthenticated(subscriber, result2, activity.applicationContext)
                    } else {
                        Log.i(TAG, "OAuth has error, code=" + result2.errorCode + ", message=" + result2.errorMessage)
                        subscriber.onError(Throwable(result2.errorMessage))
                    }
                } catch (e1: IOException) {
                    e1.printStackTrace()
                    subscriber.onError(e1)
                } catch (e1: OperationCanceledException) {
                    e1.printStackTrace()
                    subscriber.onError(e1)
                } catch (e1: XMAuthericationException) {
                    e1.printStackTrace()
                    subscriber.onError(e1)
                }

        }
    }

    override fun requireRemoteVersion(version: String): Observable<AppInfo> {
        // The token pattern used throughout: when isTokenExpired reports true the call is made
        // with a null token, otherwise with the token stored in the user record.
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getAppInfo(token).map { res -> res.data }
    }

    override fun fetchAdminNoticeList(page: Int, pageSize: Int): Observable<AdminNoticeHolder> {
        Log.d(TAG, "fetch admin notices")
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getAdminNotices(page, pageSize, token).map { res -> res.data }
    }

    override fun fetchDirectConversationList(page: Int, pageSize: Int): Observable<DirectConversationListHolder> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getDirectConversationList(page, pageSize, token).map { res -> res.data }
    }

    override fun fetchConversationDetail(uid: Long, page: Int, pageSize: Int): Observable<DirectConversationHolder> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getConversationDetail(uid, page, pageSize, token).map { res -> res.data }
    }

    /**
     * Checks only that a non-empty token is stored. It does not consult isTokenExpired, so its
     * answer can differ from the null token the network calls send.
     */
    override fun isLoggedIn(): Boolean {
        return !TextUtils.isEmpty(getCurrentUserToken(mContext))
    }

    /**
     * Same choice as the network calls, but an absent token comes back as an empty string, never
     * null.
     */
    fun getToken(): String {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return token ?: ""
    }

    override fun sendDirectMessage(touid: Long, message: String): Observable<HttpResult<Unit>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        // Wraps each URL in the message in [url] tags before encryption, as sendComment and
        // sendReply also do.
        val processedMessage = linkingMessage(message)
        val json = JSONObject()
        json.put("touid", touid)
        json.put("message", processedMessage)
        val timeStamp = EncryptUtil.timeStamp
        // One timestamp read feeds both the encryption and the request argument, so the two values
        // match.
        val body = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)
        return mForumWebService.sendDirectMessage(token, timeStamp, body)
    }

    /**
     * Never errors. A missing preference, malformed JSON or a JSON null each yield a placeholder
     * UserInfo with id -1 and empty fields.
     */
    override fun getUserAuthInfoCache(): Observable<UserInfo> {
        val gson = Gson()
        var user: UserInfo
        val stringPreference: String? = PreferenceHelper.getStringPreference(mContext, "com.mivarex.forum.PREF_ACCOUNT_USERINFO")
        if (stringPreference == null) {
            user = UserInfo(-1, null, null, null, null, null, false, false,0,null,null,null,0,0,false)
        } else {
            try {
                user = gson.fromJson(stringPreference, UserInfo::class.java) ?: UserInfo(-1, null, null, null, null, null, false, false,0,null,null,null,0,0,false)
            } catch (e: JsonSyntaxException) {
                user = UserInfo(-1, null, null, null, null, null, false, false,0,null,null,null,0,0,false)
            }

        }
        return Observable.just(user)
    }

    override fun getUserInfo(uid: Long): Observable<UserInfo> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        // Logs only whether a token is present: an empty string or three asterisks, never the
        // token itself.
        Log.e(TAG,"Token:-----${if (token.isNullOrEmpty()) "" else "***"}----")
        return mForumWebService.getUserInfo(uid, token).map { res ->
            res.data
        }
    }

    /**
     * Returns the first account of the type named by R.string.accountType. It returns null when
     * neither accounts permission is granted, when no such account exists, or when the lookup
     * throws.
     */
    override fun getAndroidXiaomiAccount(): Account? {
        try {
            if (!checkGETACCOUNTPermission(mContext))
                return null
            val accounts = AccountManager.get(mContext)
                .getAccountsByType(mContext.getString(R.string.accountType))
            return if (accounts.isEmpty()) null else accounts[0]
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    override fun getUserPoints(page: Int, pageSize: Int): Observable<HttpResult<UserPointsBean>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getUserPoints(token, page, pageSize)
    }

    override fun getUserExperience(page: Int, pageSize: Int, gid: Int): Observable<HttpResult<UserExBean>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getUserExperience(token, page, pageSize, gid)
    }

    override fun getCommonMedals(uid: Long): Observable<HttpResult<CommonMedalsResp>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getCommonMedals(token, uid)
    }

    /**
     * The request passes timeStamp, the literal verify and uid as plain arguments. The encrypted
     * body built above is not included in the call.
     */
    override fun getAcquisitionTime(uid: Long): Observable<Any> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val json = JSONObject()
        json.put("action", "verify")
        json.put("uid", uid)
        val timeStamp = EncryptUtil.timeStamp
        val body = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)
        return mForumWebService.getAcquisitionTime(token, timeStamp, "verify", uid)
    }

    override fun fortuneTaskOltime(): Observable<HttpResult<JsonArray>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.fortuneTaskOltime(token)
    }

    override fun getLightTopic(page: Int, pageSize: Int)
            : Observable<HttpResult<LightTopicThreadBean>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getLightTopic(token, page, pageSize)
    }

    override fun getRareMedalDetail(medalId: Int): Observable<HttpResult<MedalDetailBean>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getRareMedalDetail(token, medalId)
    }

    override fun getCommonMedalDetail(medalId: Int)
            : Observable<HttpResult<MedalDetailResp>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getCommonMedalDetail(token, medalId)
    }

    /**
     * A null uid is passed to JSONObject.put, which removes the key, so the encrypted body is then
     * an empty object.
     */
    override fun getMedalsOwned(uid: Int?): Observable<HttpResult<MedalList>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val json = JSONObject()
        json.put("uid", uid)
        val timeStamp = EncryptUtil.timeStamp
        val body = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)
        return mForumWebService.getMedalsOwned(token, timeStamp, body)
    }

    override fun getMedalLogs(): Observable<HttpResult<MedalLogsResp>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getMedalLogs(token)
    }

    override fun getMedalRule(): Observable<HttpResult<MedalRuleResp>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getMedalRule(token)
    }

    /**
     * This method and the two after it share getThreadList and differ only in the type string:
     * thread, reply or praise.
     */
    override fun getThreadsOfUser(page: Int, pageSize: Int, uid: Long): Observable<ThreadListHolder> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getThreadList("thread", page, pageSize, uid, token).map { res -> res.data }
    }

    override fun getRepliedCommentedThreadsOfUser(page: Int, pageSize: Int, uid: Long): Observable<ThreadListHolder> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getThreadList("reply", page, pageSize, uid, token).map { res -> res.data }
    }

    override fun getLikedThreadsOfUser(page: Int, pageSize: Int, uid: Long): Observable<ThreadListHolder> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getThreadList("praise", page, pageSize, uid, token).map { res -> res.data }
    }

    override fun getFavoriteThreads(uid: Long, page: Int, pageSize: Int): Observable<ThreadListHolder> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getFavoriteThreads(uid, page, pageSize, token).map { res -> res.data }
    }

    override fun getMessagesOfPost(page: Int, pageSize: Int): Observable<MsgPostData> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getMessagesOfPost(page, pageSize, token).map { res -> res.data }
    }

    override fun getMessagesOfLike(page: Int, pageSize: Int): Observable<MsgLikeData> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getMessagesOfLike(page, pageSize, token).map { res -> res.data }
    }

    /**
     * Sends the code without a token and toasts on the calling thread's map step. It shows the
     * server's errormsg unless errornum is E00000, in which case it shows the login_success
     * string. The data is then cast to UserInfo whatever the outcome.
     */
    override fun getloginViaMivaRex(code: String): Observable<UserInfo> {
        val json = JSONObject()
        json.put("code", code)
        val timeStamp = EncryptUtil.timeStamp
        val body = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)
        return mForumWebService.loginViaMivaRex(timeStamp, body).map{
            if(!it.errornum.equals("E00000"))
             ToastUtil.showShort(mContext, it.errormsg)
            else
                ToastUtil.showShort(mContext, mContext.getString(R.string.login_success))
            it.data as UserInfo
        }
    }

    /**
     * Sends bs_unionid encrypted and without a token, and returns only the envelope's data.
     */
    override fun getloginCreteNewAccount(bs_unionid: String): Observable<UserInfo> {
        val json = JSONObject()
        json.put("bs_unionid", bs_unionid)
        val timeStamp = EncryptUtil.timeStamp
        val body = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)
        return mForumWebService.loginCreteNewAccount(timeStamp, body).map { res ->
            res.data
        }
    }

    override fun postSyncData(): Observable<SyncData> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.postSyncData(token).map { res ->
            res.data
        }
    }

    /**
     * When errornum is not E00000, the toast shows the error number itself rather than errormsg.
     * The data is cast to UserInfo either way.
     */
    override fun postSync(reserve: Int): Observable<UserInfo> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val json = JSONObject()
        json.put("reserve", reserve)
        val timeStamp = EncryptUtil.timeStamp
        val body = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)
        return mForumWebService.postSync(token, timeStamp, body).map{
            if (it.errornum != "E00000")
                ToastUtil.showLong(mContext, it.errornum)
            it.data as UserInfo
        }
    }

    /**
     * Sends only the token and a timestamp, with no body.
     */
    override fun postCheckProfile(): Observable<Any> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val timeStamp = EncryptUtil.timeStamp
        return mForumWebService.postCheckProfile(token, timeStamp)
    }

    override fun getSign(): Observable<Any> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getSign(token)
    }
    override fun getSignRemind(): Observable<Any> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getSignRemind(token)
    }

    override fun markAllNoticesRead(): Observable<HttpResult<Unit>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.markAllNoticesRead(token);
    }

    /**
     * Asks getForumThreads for page 1 with page size 0 and no order or filter, keeping only the
     * forum object of the response.
     */
    override fun getForum(forumId: Int): Observable<Forum> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getForumThreads(1, 0, forumId, null, null, token).map { res -> res.data.forum }
    }

    /**
     * New, digest and hot lists all use getForumThreads. New passes the order lastpost, hot passes
     * heats, and digest instead passes digest as the filter argument with no order.
     */
    override fun getNewThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getForumThreads(page, pagesize, forumId, "lastpost", null, token).map { res -> res.data }
    }

    override fun getDigestThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getForumThreads(page, pagesize, forumId, null, "digest", token).map { res -> res.data }
    }

    override fun getHotThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getForumThreads(page, pagesize, forumId, "heats", null, token).map { res -> res.data }
    }

    override fun getVotes(uid: Long, page: Int, pageSize: Int): Observable<ThreadListHolder> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getVotes(uid, page, pageSize, token).map { res -> res.data }
    }

    override fun getTopicDetail(order: String?, tid: Long, page: Int, pagesize: Int): Observable<HttpResult<ThreadDetail>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getTopicDetail(order, tid, page, pagesize, token)
    }

    override fun getTopCard(fid: String): Observable<BoardHolder> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getTopCard(fid, token).map { res -> res.data }
    }

    /**
     * After the call, hide is set from the request and the outcome. With E00000 it becomes the
     * opposite of hidden: hidden 0 gives 1, hidden 1 gives 0. Any other errornum sets hide to 1.
     * The server's errormsg is toasted in every case.
     */
    override fun getPostHide(fid: Long?, tid: Long?, hidden:Int): Observable<PostHide> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val json = JSONObject()
        json.put("fid", fid)
        json.put("tid", tid)
        json.put("hidden", hidden)
        val timeStamp = EncryptUtil.timeStamp
        val body = EncryptUtil.setBsEncryptBody(json.toString(),timeStamp)
        return mForumWebService.getPostHide(token, timeStamp, body).map{
            ToastUtil.showLong(mContext, it.errormsg)
            if(it.errornum.equals("E00000"))
                it.data.hide = if(hidden == 0) 1 else 0
            else
                it.data.hide = 1
            it.data as PostHide
        }
    }

    /**
     * topiclist is sent as a nested JSON array inside the encrypted body. The server message is
     * toasted and the data is returned unchanged.
     */
    override fun getCommentHide(fid: Long?, tid: Long?, hidden:Int, topiclist:JSONArray): Observable<CommentHide> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val json = JSONObject()
        json.put("fid", fid)
        json.put("tid", tid)
        json.put("hidden", hidden)
        json.put("topiclist", topiclist)
        val timeStamp = EncryptUtil.timeStamp
        val body = EncryptUtil.setBsEncryptBody(json.toString(),timeStamp)
        return mForumWebService.getCommentHide(token, timeStamp, body).map{
            ToastUtil.showLong(mContext, it.errormsg)
            it.data as CommentHide
        }
    }

    /**
     * body goes in as uid and body1 as tid. The encrypted request carries no token.
     */
    override fun getTestEncrypt(body1: String, body2: String, body: String): Observable<List<TestEncrypt>> {
        val timeStamp = EncryptUtil.timeStamp
        val json = JSONObject()
        json.put("uid", body)
        json.put("tid", body1)
        val adsf = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)
        return mForumWebService.getTestEncrypt(timeStamp, adsf).map { res -> res.data }
    }

    override fun getInfoThreads(page: Int, pageSize: Int, localVersion: String?): Observable<InfoThreadHolder> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getInfoThreads(page, pageSize, localVersion, token).map { hr -> hr.data }
    }

    /**
     * Searches the category cache that getForums writes, without any network call. It completes
     * with no item when the cache is empty, when it fails to parse, or when no forum matches.
     */
    override fun queryRelatedForums(key: String): Observable<RelatedForumList> {
        return Observable.create { subscriber ->
            val forumList = SPUtils.getInstance().getString("com.mivarex.PREF_KEY_CATEGORY_LIST")
            if (TextUtils.isEmpty(forumList)) {
                subscriber.onComplete()
            } else {
                try {
                    val boardsHolder = Gson().fromJson(forumList, BoardsHolder::class.java)
                    val relatedForums = ArrayList<Forum>()

                    for (forum in boardsHolder.forumlist) {
                        // Plain case-sensitive substring test, so a key of "ab" matches a forum
                        // named "Xabc" but not one named "XABC".
                        if (forum.name.contains(key))
                            relatedForums.add(forum)
                    }

                    if (!relatedForums.isEmpty()) {
                        subscriber.onNext(RelatedForumList(relatedForums))
                        subscriber.onComplete()
                    } else {
                        subscriber.onComplete()
                    }
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    subscriber.onComplete()
                }

            }
        }
    }

    /**
     * Forwards the single data payload from getBoards, each category joined with its forums, and
     * then completes. The network call is subscribed on the io scheduler.
     */
    override fun getForums(currentVer: String?): Observable<List<CategoryHolder>> {
        // The token is taken once, when getForums is called, not when the returned Observable is
        // subscribed.
        Log.i(TAG, "getForums-$currentVer")
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return Observable.create{ subscriber ->
            mForumWebService.getBoards(token, currentVer).subscribeOn(Schedulers.io())
                .subscribe({ res ->
                    val boards = res.data
                    // the forum list and its version, read by queryRelatedForums and the repository
                    SPUtils.getInstance().put("com.mivarex.PREF_KEY_CATEGORY_LIST", Gson().toJson(boards))
                    SPUtils.getInstance().put("com.mivarex.PREF_KEY_CATEGORY_LIST_VERSION", boards.updateTime)
                    // Only forums listed in a category's forums are attached. If a category lists
                    // fids 2 and 5 and forumlist holds fids 1, 2 and 5, that holder gets forums 2
                    // and 5, and forum 1 appears under no category unless another lists it.
                    subscriber.onNext(boards.catlist.map { category ->
                        CategoryHolder(category.fid, category.allowSharkCode, category.name, boards.forumlist.filter { it.fid in category.forums })
                    })
                    subscriber.onComplete()
                }, { e ->
                    subscriber.onError(e)
                })
        }

    }

    /**
     * Unlike most list calls, the search parameters travel inside the encrypted body. The whole
     * HttpResult is returned rather than its data.
     */
    override fun search(order: String?, page: Int, pageSize: Int, key: String): Observable<HttpResult<ThreadListHolder>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val json = JSONObject()
        json.put("orderby", order)
        json.put("srchtxt", key)
        json.put("page", page)
        json.put("pagesize", pageSize)
        val timeStamp = EncryptUtil.timeStamp
        val body = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)
        return mForumWebService.searchViaApi(token, timeStamp, body)
    }

    override fun getPostReply(pid: Long, page: Int, pageSize: Int): Observable<CommentDetail> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getPostReply(pid, page, pageSize, token).map { res -> res.data }
    }

    override fun saveAllForums(forums: List<CategoryHolder>) {
    }

    override fun saveHomeFirstPage(holder: InfoThreadHolder) {
    }

    /**
     * Keeps a most-recent-last list of at most 10 distinct keywords as JSON in SPUtils.
     * Unparseable stored JSON is replaced by an empty list.
     */
    override fun addSearchKeyword(keyword: String) {
        var keywords: MutableList<String>
        if (SPUtils.getInstance().contains("com.mivarex.PREF_KEY_SEARCH_HISTORY")) {
            val json = SPUtils.getInstance().getString("com.mivarex.PREF_KEY_SEARCH_HISTORY")
            try {
                keywords = Gson().fromJson(json, MutableList::class.java) as MutableList<String>
            } catch (e: JsonSyntaxException) {
                keywords = ArrayList()
                e.printStackTrace()
            }

        } else {
            keywords = ArrayList()
        }
        // A repeated keyword moves to the end instead of being duplicated. With [a, b, c], adding
        // a gives [b, c, a].
        if (keywords.contains(keyword)) {
            keywords.remove(keyword)
            keywords.add(keyword)
        } else {
            // Eviction applies only to new keywords. With 10 stored, adding a new one drops the
            // oldest at index 0 and appends, so the count stays at 10.
            if (keywords.size >= 10)
                keywords.removeAt(0)
            keywords.add(keyword)
        }
        val json = Gson().toJson(keywords)
        SPUtils.getInstance().put("com.mivarex.PREF_KEY_SEARCH_HISTORY", json)
    }

    /**
     * An empty keyword, or a history that is absent or unparseable, leaves storage untouched.
     */
    override fun removeSearchKeyword(keyword: String) {
        if (keyword.isNotEmpty() && SPUtils.getInstance().contains("com.mivarex.PREF_KEY_SEARCH_HISTORY")) {
            val json = SPUtils.getInstance().getString("com.mivarex.PREF_KEY_SEARCH_HISTORY")
            try {
                val keywords = Gson().fromJson(json, MutableList::class.java) as MutableList<String>
                if (keywords.contains(keyword)) {
                    keywords.remove(keyword)
                    // Removing the last keyword deletes the preference instead of storing an empty
                    // array, matching what clearSearchHistory leaves behind.
                    if (keywords.size > 0) {
                        val jsonKeywords = Gson().toJson(keywords)
                        SPUtils.getInstance().put("com.mivarex.PREF_KEY_SEARCH_HISTORY", jsonKeywords)
                    } else
                        SPUtils.getInstance().remove("com.mivarex.PREF_KEY_SEARCH_HISTORY")
                }
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Returns newest first: the stored [a, b, c] comes out as c, b, a.
     */
    override fun loadSearchHistory(): Observable<List<SearchKeyword>> {
        val keywords = ArrayList<String>()

        if (SPUtils.getInstance().contains("com.mivarex.PREF_KEY_SEARCH_HISTORY")) {
            val json = SPUtils.getInstance().getString("com.mivarex.PREF_KEY_SEARCH_HISTORY")
            try {
                val keywordsInSp = Gson().fromJson(json, MutableList::class.java) as MutableList<String>
                if (!keywordsInSp.isEmpty()) {
                    keywords.addAll(keywordsInSp)
                }
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }

        }

        // blockingGet runs at call time on an in-memory list, so the list is already built when
        // the returned Observable is subscribed.
        return Observable.just(Observable.fromIterable(keywords.reversed())
            .map { keyword -> SearchKeyword(keyword) }.toList().blockingGet())
    }

    override fun clearSearchHistory() {
        if (SPUtils.getInstance().contains("com.mivarex.PREF_KEY_SEARCH_HISTORY")) {
            SPUtils.getInstance().remove("com.mivarex.PREF_KEY_SEARCH_HISTORY")
        }

    }

    override fun getPostStamp(): Observable<PostStamp> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val timeStamp = EncryptUtil.timeStamp
        return mForumWebService.getPostStamp(token, timeStamp).map { res -> res.data }
    }

    override fun addFavorite(tid: Long): Observable<HttpResult<Favorite>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.addFavorite(tid, token)
    }

    override fun deleteFavorite(tid: Long, favid: Int): Observable<HttpResult<Favorite>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.deleteFavorite(tid, favid, token)
    }

    /**
     * A non-null, non-empty image map selects the multipart overload. Null or empty maps use the
     * overload without images. The encrypted fields are the same in both cases.
     */
    override fun postToServer(subject: String, fid: Int, message: String, imgs: HashMap<String, RequestBody>?): Observable<HttpResult<PostThreadResult>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val json = JSONObject()
        json.put("subject", subject)
        json.put("fid", fid)
        json.put("message", message)
        val timeStamp = EncryptUtil.timeStamp
        val body = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)
        if (imgs != null && !imgs.isEmpty()) {
            Log.i("BSForumR", "there are some pics ===========> ")
            return mForumWebService.sendPostThreadContent(imgs, token, timeStamp, body)
        } else {
            Log.i("BSForumR", "there is not any pic ===========> ")
            return mForumWebService.sendPostThreadContent( token, timeStamp, body)
        }

    }

    override fun reportThread(uid: Long, tid: Long, pid: Long, reason: String): Observable<HttpResult<EmptyHolder>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.report(uid, tid, pid, reason, token)
    }

    override fun sendComment(tid: Long, pid: Long?, message: String): Observable<HttpResult<ThreadPost>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val json = JSONObject()
        json.put("tid", tid)
        // A null pid makes JSONObject.put remove rpid, so the body then has no rpid field at all.
        json.put("rpid", pid)
        json.put("message", linkingMessage(message))
        val timeStamp = EncryptUtil.timeStamp
        val body = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)
        return mForumWebService.sendComment(token, timeStamp, body)

    }

    /**
     * Same body as sendComment, with the image parts sent alongside in one request.
     */
    override fun sendCommentWithImages(tid: Long, pid: Long?, message: String, images: HashMap<String, RequestBody>): Observable<HttpResult<ThreadPost>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val json = JSONObject()
        json.put("tid", tid)
        json.put("rpid", pid)
        json.put("message", linkingMessage(message))
        val timeStamp = EncryptUtil.timeStamp
        val body = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)
        return mForumWebService.sendCommentWithImages(images, token, timeStamp, body)
    }

    override fun sendReply(tid: Long, pid: Long?, message: String): Observable<HttpResult<ThreadPost>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val json = JSONObject()
        json.put("tid", tid)
        json.put("rpid", pid)
        json.put("message", linkingMessage(message))
        val timeStamp = EncryptUtil.timeStamp
        val body = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)
        return mForumWebService.sendReply(token, timeStamp, body)
    }

    override fun sendVote(tid: Long, votes: String): Observable<HttpResult<Poll>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.sendVotes(tid, votes, token)
    }

    /**
     * likePost and unlikePost share submitLike and differ only in the third argument, 1 here and 2
     * in unlikePost.
     */
    override fun likePost(tid: Long, pid: Long): Observable<HttpResult<Unit>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.submitLike(tid, pid, 1, token)
    }

    override fun unlikePost(tid: Long, pid: Long): Observable<HttpResult<Unit>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.submitLike(tid, pid, 2, token)
    }

    override fun updateAvatar(avatar: File): Observable<HttpResult<String>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val requestFile = RequestBody.create(MediaType.parse("image/*"), avatar)
        val body = MultipartBody.Part.createFormData("avatar", avatar.name, requestFile)
        val timeStamp = EncryptUtil.timeStamp
        return mForumWebService.updateAvatar(body, token, timeStamp)
    }

    override fun updateUsername(username: String): Observable<HttpResult<Unit>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val json = JSONObject()
        json.put("newusername", username)
        val timeStamp = EncryptUtil.timeStamp
        val body = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)
        return mForumWebService.updateUsername(token, timeStamp, body)
    }

    /**
     * Parameters are renamed into server fields: address becomes residence, bio becomes sightml,
     * wechat becomes weixin. Any null parameter is dropped by JSONObject.put rather than sent as
     * null.
     */
    override fun updateUserProfile(gender: String?, mobile: String?, birthday: String?,
        address: String?, wechat: String?, qq: String?, bio: String?): Observable<HttpResult<Unit>> {
        val token = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        val json = JSONObject()
        json.put("gender", gender)
        json.put("mobile", mobile)
        json.put("birthday", birthday)
        json.put("residence", address)
        json.put("sightml", bio)
        json.put("weixin", wechat)
        json.put("qq", qq)
        val timeStamp = EncryptUtil.timeStamp
        val body = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)
        return mForumWebService.updateUserProfile(token, timeStamp, body)
    }

    override fun applyMedal(medalId: Int): Observable<HttpResult<Unit>> {
        val authToken = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)

        return mForumWebService.applyMedal(authToken, medalId)
    }

    override fun loadMedalWalls(uid: Long): Observable<HttpResult<MedalList>> {
        val authToken = if (isTokenExpired(mContext)) null else getCurrentUserToken(mContext)
        return mForumWebService.getMedalWalls(authToken, uid).map { res -> res }
    }

    /**
     * Returns an empty string when nothing is stored, when the JSON is malformed, or when the user
     * has no token. Gson returns null for a null input, which the null check here covers.
     */
    private fun getCurrentUserToken(context: Context): String {
        val userData = PreferenceHelper.getStringPreference(context, "com.mivarex.forum.PREF_ACCOUNT_USERINFO")
        var userInfo: UserInfo? = null

        try {
            userInfo = Gson().fromJson(userData, UserInfo::class.java)
        } catch (e: JsonSyntaxException) {
        }

        if (userInfo == null) {
            return ""
        } else {
            val token: String = userInfo.token ?: ""
            return token
        }
    }

    /**
     * The default is true. It stays true when no user data is stored or the data does not parse.
     */
    private fun isTokenExpired(context: Context): Boolean {
        var isExpired = true
        val userData = PreferenceHelper.getStringPreference(context, "com.mivarex.forum.PREF_ACCOUNT_USERINFO")
        if (userData != null) {
            var userInfo: UserInfo? = null
            try {
                userInfo = Gson().fromJson(userData, UserInfo::class.java)
            } catch (e: JsonSyntaxException) {
            }

            if (userInfo != null) {
                // A missing token_expire is compared as -1.
                val tokenExpire = userInfo.token_expire ?: -1L
                if (System.currentTimeMillis() > tokenExpire) {
                    isExpired = false
                }
            }
        }

        return isExpired
    }

    /**
     * Either GET_ACCOUNTS or GET_ACCOUNTS_PRIVILEGED is enough. Any throwable during the check
     * counts as not granted.
     */
    private fun checkGETACCOUNTPermission(context: Context): Boolean {
        try {
            val pm = context.packageManager
            val packageName = context.packageName
            return pm.checkPermission(Manifest.permission.GET_ACCOUNTS, packageName) == PackageManager.PERMISSION_GRANTED ||
                    pm.checkPermission(Manifest.permission.GET_ACCOUNTS_PRIVILEGED, packageName) == PackageManager.PERMISSION_GRANTED
        } catch (e: Throwable) {
            return false
        }

    }

    /**
     * Reads isfirstpost from the stored user record, defaulting to false when there is no record
     * or it is malformed.
     */
    fun isFristPost(context: Context): Boolean {
        val userData = PreferenceHelper.getStringPreference(context, "com.mivarex.forum.PREF_ACCOUNT_USERINFO")
        var userInfo: UserInfo? = null
        try {
            userInfo=Gson().fromJson(userData,UserInfo::class.java)
        } catch (e: JsonSyntaxException) {

        }
        if(userInfo!=null){
            return userInfo.isfirstpost
        }
        return false
    }

    /**
     * Reads the stored user, sets the flag, serializes and parses it once more, then saves the
     * parsed copy through saveAccountUserInfo.
     */
    fun updateIsFirstPost(context: Context, isFirstPost:Boolean){
        val userData = PreferenceHelper.getStringPreference(context, "com.mivarex.forum.PREF_ACCOUNT_USERINFO")
        val userInfo : UserInfo =Gson().fromJson(userData,UserInfo::class.java)
        userInfo.isfirstpost=isFirstPost
        val gson=Gson().toJson(userInfo, UserInfo::class.java)
        val gsonBack:UserInfo=Gson().fromJson(gson,UserInfo::class.java)
        saveAccountUserInfo(context,gsonBack)
    }

    /**
     * Rebuilds the whole message from the extracted spans. Link spans are wrapped in [url] and
     * [/url], and the other spans are copied unchanged. A message with one URL in the middle
     * becomes the text before it, then the tagged URL, then the text after it.
     */
    private fun linkingMessage(message: String): String {
        val extractor = LinkExtractor.builder()
            .linkTypes(EnumSet.of(LinkType.URL))
            .build()

        val linkUrls = extractor.extractSpans(message);
        val builder = StringBuilder()
        for (span in linkUrls) {
            val start = span.beginIndex
            val end = span.endIndex
            val text = message.subSequence(start, end)
            // Only LinkSpan instances get tags. Every other span from extractSpans is plain text
            // between or around links.
            when (span) {
                is LinkSpan -> builder.append("[url]").append(text).append("[/url]")
                else -> builder.append(text)
            }
        }

        return builder.toString()
    }

    /**
     * Second half of both Xiaomi logins. It fetches the user profile with the OAuth token and MAC
     * key, then logs in to the forum with the profile's userId and the access token. Parsing and
     * OAuth exceptions become onError on the caller's emitter.
     */
    private fun onXiaomiAuthenticated(
        subscriber: ObservableEmitter<UserInfo>,
        authResult: XiaomiOAuthResults,
        context: Context
    ) {
        // The profile request is signed with the MAC key and algorithm from the OAuth result, not
        // with the access token alone.
        val result = XiaomiOAuthorize()
            .callOpenApi(
                context, XIAOMI_APP_ID, "/user/profile", authResult.accessToken,
                authResult.macKey, authResult.macAlgorithm
            )

        try {
            val profileResp = result.result
            Log.d(TAG, "login profile=$profileResp")
            // The profile JSON is read as MiResult wrapping MiProfile, and only its data.userId is
            // used.
            val ictpType = object : TypeToken<MiResult<MiProfile>>() {}.type
            val fromJson: MiResult<MiProfile> = Gson().fromJson(profileResp, ictpType)
            val userId = fromJson.data.userId

            val json = JSONObject()
            json.put("miuid", userId)
            json.put("access_token", authResult.accessToken)
            val timeStamp = EncryptUtil.timeStamp

            val body = EncryptUtil.setBsEncryptBody(json.toString(), timeStamp)

            // The inner Observer relays onNext, onError and onComplete to the outer emitter, so
            // the login stream ends when this request ends.
            mForumWebService.loginViaXiaomi(timeStamp, body)
            .doOnNext {
                // The user record is saved before it is forwarded, and only when errornum is
                // E00000. Token reads made after a successful login therefore see the new account.
                if (it.errornum == "E00000") saveAccountUserInfo(context, it.data)
            }
            .subscribe(object : Observer<HttpResult<UserInfo>> {
                override fun onSubscribe(d: Disposable) {
                }

                // Forwards the data of every response, whatever its errornum.
                override fun onNext(resp: HttpResult<UserInfo>) {
                    subscriber.onNext(resp.data)
                }

                override fun onError(e: Throwable) {
                    subscriber.onError(e)
                }

                override fun onComplete() {
                    subscriber.onComplete()
                }
            })

        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            subscriber.onError(e)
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
     * Overwrites the stored user record with the Gson JSON of userInfo. isTokenExpired,
     * getCurrentUserToken and the first-post methods all read this record.
     */
    fun saveAccountUserInfo(context: Context, userInfo: UserInfo?) {
        PreferenceHelper.setStringPreference(
            context,
            "com.mivarex.forum.PREF_ACCOUNT_USERINFO", Gson().toJson(userInfo)
        )
    }

    companion object {
        val TAG = "ForumRemoteDataSource"

        private const val XIAOMI_APP_ID = 0L

        /**
         * Volatile so that a thread passing the unsynchronized first check sees a fully built
         * instance.
         */
        @Volatile
        private var sharedInstance: ForumRemoteDataSource? = null
        @JvmStatic
        fun getInstance(context: Context): ForumRemoteDataSource {

            // Double-checked locking: the lock is taken only while no instance exists, and the
            // second check stops a thread that waited on the lock from building another.
            if (sharedInstance == null) {
                synchronized(ForumRemoteDataSource::class.java) {
                    if (sharedInstance == null) {
                        // The context from the first call is kept for the life of the instance.
                        // Contexts passed in later calls are ignored.
                        sharedInstance = ForumRemoteDataSource(context)
                    }
                }
            }

            return sharedInstance!!
        }
    }


}
