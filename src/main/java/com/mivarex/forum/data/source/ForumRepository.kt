/*
 * Serves as the one entry point the app uses for forum data, and forwards nearly every call
 * unchanged to the remote data source. The local data source has two jobs: every login method and
 * logout clear its session, and getForums and getInfoThreads save successful network results to it
 * and read from it when the network call fails. getMedalsMerged is the only method that combines
 * two remote requests into a new result type. Two cached values are read directly from shared
 * preferences through SPUtils: a category-list version and a serialized home first page. These
 * tell the server what the client already holds. Instances come from getInstance, which keeps one
 * repository once it has been built.
 */
package com.mivarex.forum.data.source

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.util.Log

import com.mivarex.forum.App
import com.mivarex.forum.data.AdminNoticeHolder
import com.mivarex.forum.data.AppInfo
import com.mivarex.forum.data.BoardHolder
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
import com.mivarex.forum.data.MedalsMerged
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
import com.mivarex.forum.data.source.local.ForumLocalDataSource
import com.mivarex.forum.data.source.remote.ForumRemoteDataSource
import com.mivarex.forum.post.PostThreadResult
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonSyntaxException

import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.RequestBody

import org.json.JSONArray

/**
 * Holds no state of its own besides the two data sources. Only getMedalsMerged chooses a
 * scheduler; every other method leaves threading and subscription to the caller.
 */
class ForumRepository(
    private val mRemoteDataSource: ForumRemoteDataSource,
    private val mLocalDataSource: ForumLocalDataSource
) : ForumDataSource {

    /**
     * Like most methods below, this passes its arguments unchanged to the remote source and
     * returns that Observable with no added operators.
     */
    override fun getRepliedCommentedThreadsOfUser(page: Int, pageSize: Int, uid: Long): Observable<ThreadListHolder> {
        return mRemoteDataSource.getRepliedCommentedThreadsOfUser(page, pageSize, uid)
    }

    override fun getLightTopic(page: Int, pageSize: Int): Observable<HttpResult<LightTopicThreadBean>> {
        return mRemoteDataSource.getLightTopic(page, pageSize)
    }

    /**
     * The first-post flag is kept through the remote data source, not the local one, and
     * isFirstPost reads it back through the same object.
     */
    fun updateIsFirstPost(context: Context, isFirstPost: Boolean) {
        return mRemoteDataSource.updateIsFirstPost(context, isFirstPost)
    }

    fun isFirstPost(context: Context): Boolean {
        return mRemoteDataSource.isFristPost(context)
    }

    override fun applyMedal(medalId: Int): Observable<HttpResult<Unit>> {
        return mRemoteDataSource.applyMedal(medalId)
    }

    override fun getUserPoints(page: Int, pageSize: Int): Observable<HttpResult<UserPointsBean>> {
        return mRemoteDataSource.getUserPoints(page, pageSize)
    }

    override fun getUserExperience(page: Int, pageSize: Int, gid: Int): Observable<HttpResult<UserExBean>> {
        return mRemoteDataSource.getUserExperience(page, pageSize, gid)
    }

    override fun updateUserProfile(gender: String?, mobile: String?, birthday: String?, address: String?, wechat: String?, qq: String?, bio: String?): Observable<HttpResult<Unit>> {
        return mRemoteDataSource.updateUserProfile(gender, mobile, birthday, address, wechat, qq, bio)
    }

    /**
     * A null uid is passed through as is; the remote source decides what a missing uid means.
     */
    override fun getMedalsOwned(uid: Int?): Observable<HttpResult<MedalList>> {
        return mRemoteDataSource.getMedalsOwned(uid)
    }

    override fun getCommonMedals(uid: Long): Observable<HttpResult<CommonMedalsResp>> {
        return mRemoteDataSource.getCommonMedals(uid)
    }

    override fun getCommonMedalDetail(medalId: Int): Observable<HttpResult<MedalDetailResp>> {
        return mRemoteDataSource.getCommonMedalDetail(medalId)
    }

    override fun getMedalLogs(): Observable<HttpResult<MedalLogsResp>> {
        return mRemoteDataSource.getMedalLogs()
    }

    override fun getMedalRule(): Observable<HttpResult<MedalRuleResp>> {
        return mRemoteDataSource.getMedalRule()
    }
    /**
     * The medal walls page shows two medal lists:
     * the rare medals from [loadMedalWalls]
     * the common medals from [getCommonMedals]
     * Both requests are zipped here so the page gets them in one result.
     */
    fun getMedalsMerged(uid: Long): Observable<MedalsMerged> {
        // Observable.zip pairs the items of the two sources, so the merged result appears only
        // after both requests have emitted. If either request errors, the merged stream errors and
        // the other result is dropped. Each side subscribes on the io scheduler, so the two calls
        // run concurrently.
        val result = Observable.zip(
            loadMedalWalls(uid).subscribeOn(Schedulers.io())
                .map {
                    Log.i(TAG, "getRareMedals#onSuccess: ${it.errornum}, ${it.errormsg}, null? ${it.data == null}")
                    // fall back to an empty list when the response has no data
                    it.data
                        ?: MedalList(total = 0, medallist = mutableListOf())
                },
            getCommonMedals(uid).subscribeOn(Schedulers.io())
                .map {
                    // This uses the same null fallback as the rare side, so a successful response
                    // without data still yields a value for the zip and the page can show the
                    // other list.
                    Log.i(TAG, "getCommonMedals#onSuccess: ${it.errornum}, ${it.errormsg}, null? ${it.data == null}")
                    it.data
                        ?: CommonMedalsResp(total = 0, medallist = mutableListOf())
                },
            BiFunction<MedalList, CommonMedalsResp, MedalsMerged> { o1, o2 ->
                Log.i(
                    TAG, "getMedalsMerged#map: "
                            + "unlocked ${o1.total} rare medals "
                            + "and ${o2.total} common medal" + "s."
                )
                // The total is the sum of the two totals reported by the server, not of the list
                // sizes. For example, 3 rare and 5 common gives 8 even if a returned list holds
                // fewer entries.
                return@BiFunction MedalsMerged(
                    o1.total + o2.total,
                    o1.medallist,
                    o2.medallist
                )
            }
        )
        return result
    }

    override fun getRareMedalDetail(medalId: Int): Observable<HttpResult<MedalDetailBean>> {
        return mRemoteDataSource.getRareMedalDetail(medalId)
    }

    override fun updateUsername(username: String): Observable<HttpResult<Unit>> {
        return mRemoteDataSource.updateUsername(username)
    }

    override fun updateAvatar(avatar: File): Observable<HttpResult<String>> {
        return mRemoteDataSource.updateAvatar(avatar)
    }

    /**
     * The local session is cleared and App.unregisterToShark runs as soon as this method is
     * called, before the returned Observable is subscribed. The previous user is therefore signed
     * out even if the login request later fails or is never subscribed.
     */
    override fun getloginViaMivaRex(code: String): Observable<UserInfo> {
        mLocalDataSource.logout()
        App.unregisterToShark()
        return mRemoteDataSource.getloginViaMivaRex(code)
    }

    /**
     * This clears the local session eagerly like the other login calls, but unlike the method
     * above it does not call App.unregisterToShark.
     */
    override fun getloginCreteNewAccount(bs_unionid: String): Observable<UserInfo> {
        mLocalDataSource.logout()
        return mRemoteDataSource.getloginCreteNewAccount(bs_unionid)
    }

    /**
     * The logout happens when this method is called, not on subscription, so a cancelled or failed
     * login still leaves no local session.
     */
    override fun loginViaXiaomi(activity: Activity): Observable<UserInfo> {
        Log.i(TAG, "loginViaXiaomi")
        mLocalDataSource.logout()
        return mRemoteDataSource.loginViaXiaomi(activity)
    }

    override fun loginViaSysXiaomi(activity: Activity): Observable<UserInfo> {
        mLocalDataSource.logout()
        return mRemoteDataSource.loginViaSysXiaomi(activity)
    }

    /**
     * Returns null without consulting either data source, so callers must handle having no system
     * account.
     */
    override fun getAndroidXiaomiAccount(): Account? {
        Log.i(TAG, "getAndroidXiaomiAccount")
        return null
    }
    override fun getUserInfo(uid: Long): Observable<UserInfo> {
        return mRemoteDataSource.getUserInfo(uid)
    }
    override fun getThreadsOfUser(page: Int, pageSize: Int, uid: Long): Observable<ThreadListHolder> {
        return mRemoteDataSource.getThreadsOfUser(page, pageSize, uid)
    }
    /**
     * Only the local session is cleared here; no remote call is made.
     */
    override fun logout() {
        mLocalDataSource.logout()
    }
    override fun getUserAuthInfoCache(): Observable<UserInfo> {
        return mRemoteDataSource.getUserAuthInfoCache()
    }

    /**
     * Login state is asked of the remote data source; the local source that logout clears is not
     * consulted.
     */
    override fun isLoggedIn(): Boolean {
        return mRemoteDataSource.isLoggedIn()
    }

    override fun getForums(currentVer: String?): Observable<@JvmSuppressWildcards List<CategoryHolder>> {
        Log.i(TAG, "getForums-$currentVer")
        // SPUtils returns null when no version was saved. This stored value, not currentVer, is
        // what goes to the server and to the local fallback; currentVer is only logged.
        val localverion: String? = SPUtils.getInstance().getString("com.mivarex.PREF_KEY_CATEGORY_LIST_VERSION", null)
        return mRemoteDataSource.getForums(localverion)
            .doOnNext { forums ->
                Log.d(TAG, "cache forums")
                // This runs for each emitted list before the subscriber sees it. Because it sits
                // before onErrorResumeNext, an exception thrown while saving also switches the
                // stream to the local copy.
                mLocalDataSource.saveAllForums(forums)
            }
            .onErrorResumeNext { e: Throwable -> mLocalDataSource.getForums(localverion) }
    }
    override fun getInfoThreads(page: Int, pageSize: Int, localVersion: String?): Observable<InfoThreadHolder> {
        //read the cached first page
        val homefirstPageInf: String? = SPUtils.getInstance().getString("com.mivarex.PREF_KEY_HOME_FIRST_PAGE", null)
        var updateVersionCode: String? = null //update time of the cached first page

        // A missing or blank cache leaves updateVersionCode null. Malformed JSON is caught and
        // logged, which also leaves it null, so a corrupt cache does not stop the request.
        if (!homefirstPageInf.isNullOrBlank()) {
            try {
                val localInfoThread = Gson().fromJson(homefirstPageInf, InfoThreadHolder::class.java)
                // Only the updateTime of the cached page is used. It is sent with every page
                // request, not just page 1.
                updateVersionCode = localInfoThread.updateTime
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
        }
        Log.i(TAG, "getInfoThreads-$updateVersionCode-page[$page]")
        return mRemoteDataSource.getInfoThreads(page, pageSize, updateVersionCode)
            .doOnNext { data ->
                Log.d(TAG, "cache first page")
                // Only page 1 is written to the cache, even though the log line above runs for
                // every page; later pages are never stored.
                if (page == 1) {
                    mLocalDataSource.saveHomeFirstPage(data)
                }
            }
            .onErrorResumeNext { e: Throwable ->
                if (page == 1) {
                    mLocalDataSource.getInfoThreads(page, pageSize, null)
                } else {
                    Observable.error(e)
                }
            }
    }
    override fun getMessagesOfPost(page: Int, pageSize: Int): Observable<MsgPostData> {
        return mRemoteDataSource.getMessagesOfPost(page, pageSize)
    }

    override fun getMessagesOfLike(page: Int, pageSize: Int): Observable<MsgLikeData> {
        return mRemoteDataSource.getMessagesOfLike(page, pageSize)
    }

    override fun markAllNoticesRead(): Observable<HttpResult<Unit>> {
        return mRemoteDataSource.markAllNoticesRead()
    }

    override fun getVotes(uid: Long, page: Int, pageSize: Int): Observable<ThreadListHolder> {
        return mRemoteDataSource.getVotes(uid, page, pageSize)
    }

    override fun getForum(forumId: Int): Observable<@JvmSuppressWildcards Forum> {
        return mRemoteDataSource.getForum(forumId)
    }

    override fun getTopCard(fid: String): Observable<BoardHolder> {
        return mRemoteDataSource.getTopCard(fid)
    }

    override fun getFavoriteThreads(uid: Long, page: Int, pageSize: Int): Observable<ThreadListHolder> {
        return mRemoteDataSource.getFavoriteThreads(uid, page, pageSize)
    }

    override fun getHotThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder> {
        return mRemoteDataSource.getHotThreads(forumId, page, pagesize)
    }

    override fun getNewThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder> {
        return mRemoteDataSource.getNewThreads(forumId, page, pagesize)
    }

    override fun getDigestThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder> {
        return mRemoteDataSource.getDigestThreads(forumId, page, pagesize)
    }

    override fun getTopicDetail(order: String?, tid: Long, page: Int, pagesize: Int): Observable<HttpResult<ThreadDetail>> {
        return mRemoteDataSource.getTopicDetail(order, tid, page, pagesize)
    }

    /**
     * The untyped result is passed on unchanged; the same holds for postCheckProfile, getSign and
     * getSignRemind, so callers must interpret the value themselves.
     */
    override fun getAcquisitionTime(uid: Long): Observable<Any> {
        return mRemoteDataSource.getAcquisitionTime(uid)
    }

    override fun sendDirectMessage(touid: Long, message: String): Observable<HttpResult<Unit>> {
        return mRemoteDataSource.sendDirectMessage(touid, message)
    }

    override fun fetchDirectConversationList(
        page: Int,
        pageSize: Int
    ): Observable<DirectConversationListHolder> {
        // Paging arguments go straight through; the repository does not check page or pageSize
        // ranges anywhere.
        return mRemoteDataSource.fetchDirectConversationList(page, pageSize)
    }

    override fun fetchConversationDetail(
        uid: Long,
        page: Int,
        pageSize: Int
    ): Observable<DirectConversationHolder> {
        return mRemoteDataSource.fetchConversationDetail(uid, page, pageSize)
    }

    override fun queryRelatedForums(key: String): Observable<RelatedForumList> {
        return mRemoteDataSource.queryRelatedForums(key)
    }

    override fun postSyncData(): Observable<SyncData> {
        return mRemoteDataSource.postSyncData()
    }

    override fun postCheckProfile(): Observable<Any> {
        return mRemoteDataSource.postCheckProfile()
    }

    override fun sendVote(tid: Long, votes: String): Observable<HttpResult<Poll>> {
        return mRemoteDataSource.sendVote(tid, votes)
    }

    override fun fetchAdminNoticeList(page: Int, pageSize: Int): Observable<AdminNoticeHolder> {
        return mRemoteDataSource.fetchAdminNoticeList(page, pageSize)
    }

    override fun getLikedThreadsOfUser(page: Int, pageSize: Int, uid: Long): Observable<ThreadListHolder> {
        return mRemoteDataSource.getLikedThreadsOfUser(page, pageSize, uid)
    }

    override fun requireRemoteVersion(version: String): Observable<AppInfo> {
        return mRemoteDataSource.requireRemoteVersion(version)
    }

    /**
     * The repository itself stores nothing here. The real writes happen inside getForums and
     * getInfoThreads, which call the local source's save methods directly.
     */
    override fun saveAllForums(forums: List<CategoryHolder>) {
        // caching is done through mLocalDataSource
    }

    override fun saveHomeFirstPage(holder: InfoThreadHolder) {
        // caching is done through mLocalDataSource
    }


    override fun postSync(reserve: Int): Observable<UserInfo> {
        return mRemoteDataSource.postSync(reserve)
    }

    override fun addFavorite(tid: Long): Observable<HttpResult<Favorite>> {
        return mRemoteDataSource.addFavorite(tid)
    }

    override fun deleteFavorite(tid: Long, favid: Int): Observable<HttpResult<Favorite>> {
        return mRemoteDataSource.deleteFavorite(tid, favid)
    }

    override fun reportThread(uid: Long, tid: Long, pid: Long, reason: String): Observable<HttpResult<EmptyHolder>> {
        return mRemoteDataSource.reportThread(uid, tid, pid, reason)
    }

    override fun likePost(tid: Long, pid: Long): Observable<HttpResult<Unit>> {
        return mRemoteDataSource.likePost(tid, pid)
    }

    override fun unlikePost(tid: Long, pid: Long): Observable<HttpResult<Unit>> {
        return mRemoteDataSource.unlikePost(tid, pid)
    }

    override fun sendComment(tid: Long, pid: Long?, message: String): Observable<HttpResult<ThreadPost>> {
        return mRemoteDataSource.sendComment(tid, pid, message)
    }

    /**
     * The image map is forwarded as is, with its keys and request bodies untouched; an empty map
     * is passed along like any other.
     */
    override fun sendCommentWithImages(tid: Long, pid: Long?, message: String, images: HashMap<String, RequestBody> ): Observable<HttpResult<ThreadPost>> {
        return mRemoteDataSource.sendCommentWithImages(tid, pid, message, images)
    }

    override fun getPostReply(pid: Long, page: Int, pageSize: Int): Observable<CommentDetail> {
        return mRemoteDataSource.getPostReply(pid, page, pageSize)
    }

    override fun sendReply(tid: Long, pid: Long?, message: String): Observable<HttpResult<ThreadPost>> {
        return mRemoteDataSource.sendReply(tid, pid, message)
    }

    override fun getSign(): Observable<Any> {
        return mRemoteDataSource.getSign()
    }

    override fun getSignRemind(): Observable<Any> {
        return mRemoteDataSource.getSignRemind()
    }

    override fun getTestEncrypt(body1: String, body2: String, body: String): Observable<List<TestEncrypt>> {
        return mRemoteDataSource.getTestEncrypt(body1, body2, body)
    }

    /**
     * The raw JsonArray is returned without parsing, so the caller reads its fields.
     */
    override fun fortuneTaskOltime(): Observable<HttpResult<JsonArray>> {
        return mRemoteDataSource.fortuneTaskOltime()
    }

    override fun getPostStamp(): Observable<PostStamp> {
        return mRemoteDataSource.getPostStamp()
    }

    override fun postToServer(
        subject: String,
        fid: Int,
        message: String,
        imgs: HashMap<String, RequestBody>?
        ): Observable<HttpResult<PostThreadResult>> {
        // A null image map is forwarded unchanged, letting the remote source post a thread without
        // attachments.
        return mRemoteDataSource.postToServer(subject,fid,message,imgs)
    }

    override fun search(order: String?, page: Int, pageSize: Int, key: String): Observable<HttpResult<ThreadListHolder>> {
        return mRemoteDataSource.search(order, page, pageSize, key)
    }

    /**
     * This is not part of ForumDataSource, since it has no override, and it reads the token from
     * the remote source.
     */
    fun getToken(): String {
        return mRemoteDataSource.getToken()
    }

    /**
     * All four search-history methods forward to the remote data source; the local source plays no
     * part in search history.
     */
    override fun clearSearchHistory() {
        mRemoteDataSource.clearSearchHistory()
    }

    override fun removeSearchKeyword(keyword: String) {
        mRemoteDataSource.removeSearchKeyword(keyword)
    }

    override fun loadSearchHistory(): Observable<List<SearchKeyword>> {
        return mRemoteDataSource.loadSearchHistory()
    }

    override fun addSearchKeyword(keyword: String) {
        mRemoteDataSource.addSearchKeyword(keyword)
    }

    /**
     * This also supplies the rare-medal side of getMedalsMerged, so a change to its result type
     * affects that zip.
     */
    override fun loadMedalWalls(uid: Long): Observable<HttpResult<MedalList>> {
        return mRemoteDataSource.loadMedalWalls(uid)
    }

    override fun getCommentHide(
        fid: Long?,
        tid: Long?,
        hidden: Int,
        topiclist: JSONArray
    ): Observable<CommentHide> {
        // The JSONArray is handed over as is, and fid and tid may be null.
        return mRemoteDataSource.getCommentHide(fid , tid , hidden , topiclist)
    }

    override fun getPostHide(fid: Long?, tid: Long?, hidden: Int): Observable<PostHide> {
        return mRemoteDataSource.getPostHide(fid , tid , hidden)
    }

    companion object {
        /** Message.messages_direction of a message the signed-in user sent (the conversation shows it on its own side). */
        const val DIRECTION_REC = 1
        private val TAG = ForumRepository::class.java.simpleName
        private var INSTANCE: ForumRepository? = null
        /**
         * Returns the first repository ever built, and any arguments passed on later calls are
         * ignored. Nothing in this class resets INSTANCE, so once it is set it stays set.
         */
        fun getInstance(
            remoteDataSource: ForumRemoteDataSource,
            localDataSource: ForumLocalDataSource
        ): ForumRepository {
            if (INSTANCE == null) {
                INSTANCE = ForumRepository(remoteDataSource, localDataSource)
            }
            return INSTANCE!!
        }
    }

}
