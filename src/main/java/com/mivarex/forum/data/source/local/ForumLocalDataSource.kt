/*
 * Serves forum data from on-device storage behind the ForumDataSource contract. The category list
 * lives in a database reached through ForumCategoryListDao, and the home page's first page is kept
 * as a Gson JSON string in SPUtils preferences. saveAllForums and saveHomeFirstPage fill these
 * stores. getForums and getInfoThreads read them back as Observables whose work runs on
 * subscription. invalidateForumCache clears the category-list version key together with the cached
 * first page, and both logout and an empty category table trigger it. One shared instance is
 * handed out by getInstance, which keeps the Context and DAO from its first call.
 */
package com.mivarex.forum.data.source.local

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.util.Log

import cn.udesk.UdeskSDKManager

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
import com.mivarex.forum.data.source.LocalDataNotFoundException
import com.mivarex.forum.database.dao.ForumCategoryListDao
import com.mivarex.forum.post.PostThreadResult
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.google.gson.JsonArray

import io.reactivex.Observable

import java.io.File
import java.util.HashMap

import okhttp3.RequestBody

import org.json.JSONArray

/**
 * The private constructor forces creation through getInstance, so every caller shares the same
 * Context and DAO, and this instance holds both for as long as it lives.
 */
class ForumLocalDataSource private constructor(
    private val mContext: Context,
    private val mForumCategoryListDao: ForumCategoryListDao
): ForumDataSource{

    /**
     * Removes two preference keys: the category-list version and the JSON written by
     * saveHomeFirstPage. The category rows in the DAO are not touched here. The key strings must
     * match the ones used elsewhere; the first-page key is repeated in saveHomeFirstPage, and a
     * mismatch would leave the old entry in place.
     */
    private fun invalidateForumCache() {
        Log.i(TAG, "invalidateForumCache")
        SPUtils.getInstance().remove("com.mivarex.PREF_KEY_CATEGORY_LIST_VERSION")
        SPUtils.getInstance().remove("com.mivarex.PREF_KEY_HOME_FIRST_PAGE")
    }

    override fun getAndroidXiaomiAccount(): Account? {
        TODO("not implemented")
    }

    override fun getTestEncrypt(
        body1: String,
        body2: String,
        body: String
    ): Observable<List<TestEncrypt>> {
        TODO("not implemented")
    }

    override fun updateAvatar(avatar: File): Observable<HttpResult<String>> {
        TODO("not implemented")
    }

    override fun getloginViaMivaRex(code: String): Observable<UserInfo> {
        TODO("not implemented")
    }

    override fun isLoggedIn(): Boolean {
        TODO("not implemented")
    }

    override fun loginViaXiaomi(activity: Activity): Observable<UserInfo> {
        TODO("not implemented")
    }

    override fun loginViaSysXiaomi(activity: Activity): Observable<UserInfo> {
        TODO("not implemented")
    }

    /**
     * The steps run in a fixed order: clear the forum cache, end the Udesk session, then delete
     * the stored user info. Nothing is returned, so the caller gets no result from any step.
     */
    override fun logout() {
        Log.i(TAG, "logout")
        // After logout, the next read of either the category version key or the home first-page
        // key finds nothing.
        invalidateForumCache()
        // Ends the session held by the Udesk SDK's shared manager instance.
        UdeskSDKManager.getInstance().logoutUdesk()
        // This removal goes through PreferenceHelper with this instance's stored context, not
        // through SPUtils. Its key differs from the two forum-cache keys.
        PreferenceHelper.removePreference(mContext, "com.mivarex.forum.PREF_ACCOUNT_USERINFO")
    }

    override fun getCommentHide(
        fid: Long?,
        tid: Long?,
        hidden: Int,
        topiclist: JSONArray
    ): Observable<CommentHide> {
        TODO("not implemented")
    }

    override fun getCommonMedalDetail(medalId: Int): Observable<HttpResult<MedalDetailResp>> {
        TODO("not implemented")
    }

    override fun getCommonMedals(uid: Long): Observable<HttpResult<CommonMedalsResp>> {
        TODO("not implemented")
    }

    override fun getPostHide(fid: Long?, tid: Long?, hidden: Int): Observable<PostHide> {
        TODO("not implemented")
    }

    override fun getPostStamp(): Observable<PostStamp> {
        TODO("not implemented")
    }

    override fun getSign(): Observable<Any> {
        TODO("not implemented")
    }


    override fun getSignRemind(): Observable<Any> {
        TODO("not implemented")
    }

    override fun getVotes(uid: Long, page: Int, pageSize: Int): Observable<ThreadListHolder> {
        TODO("not implemented")
    }

    override fun loadMedalWalls(uid: Long): Observable<HttpResult<MedalList>> {
        TODO("not implemented")
    }

    override fun loadSearchHistory(): Observable<List<SearchKeyword>> {
        TODO("not implemented")
    }

    override fun addSearchKeyword(keyword: String) {
        TODO("not implemented")
    }

    override fun removeSearchKeyword(keyword: String) {
        TODO("not implemented")
    }

    override fun clearSearchHistory() {
        TODO("not implemented")
    }

    override fun search(
        order: String?,
        page: Int,
        pageSize: Int,
        key: String
    ): Observable<HttpResult<ThreadListHolder>> {
        TODO("not implemented")
    }

    override fun queryRelatedForums(key: String): Observable<RelatedForumList> {
        TODO("not implemented")
    }

    override fun updateUserProfile(
        gender: String?,
        mobile: String?,
        birthday: String?,
        address: String?,
        wechat: String?,
        qq: String?,
        bio: String?
    ): Observable<HttpResult<Unit>> {
        TODO("not implemented")
    }

    override fun updateUsername(username: String): Observable<HttpResult<Unit>> {
        TODO("not implemented")
    }

    override fun getDigestThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder> {
        TODO("not implemented")
    }

    override fun likePost(tid: Long, pid: Long): Observable<HttpResult<Unit>> {
        TODO("not implemented")
    }

    override fun unlikePost(tid: Long, pid: Long): Observable<HttpResult<Unit>> {
        TODO("not implemented")
    }

    override fun sendReply(tid: Long, pid: Long?, message: String): Observable<HttpResult<ThreadPost>> {
        TODO("not implemented")
    }

    override fun sendCommentWithImages(
        tid: Long, pid: Long?, message: String,
        images: HashMap<String, RequestBody>
    ): Observable<HttpResult<ThreadPost>> {
        TODO("not implemented")
    }

    override fun sendComment(tid: Long, pid: Long?, message: String): Observable<HttpResult<ThreadPost>> {
        TODO("not implemented")
    }

    override fun sendVote(tid: Long, votes: String): Observable<HttpResult<Poll>> {
        TODO("not implemented")
    }

    override fun getTopicDetail(
        order: String?,
        tid: Long,
        page: Int,
        pagesize: Int
    ): Observable<HttpResult<ThreadDetail>> {
        TODO("not implemented")
    }

    override fun reportThread(
        uid: Long,
        tid: Long,
        pid: Long,
        reason: String
    ): Observable<HttpResult<EmptyHolder>> {
        TODO("not implemented")
    }

    override fun markAllNoticesRead(): Observable<HttpResult<Unit>> {
        TODO("not implemented")
    }

    override fun getMessagesOfLike(page: Int, pageSize: Int): Observable<MsgLikeData> {
        TODO("not implemented")
    }

    override fun getMessagesOfPost(page: Int, pageSize: Int): Observable<MsgPostData> {
        TODO("not implemented")
    }

    override fun sendDirectMessage(touid: Long, message: String): Observable<HttpResult<Unit>> {
        TODO("not implemented")
    }

    override fun fetchDirectConversationList(
        page: Int,
        pageSize: Int
    ): Observable<DirectConversationListHolder> {
        TODO("not implemented")
    }

    override fun fetchAdminNoticeList(page: Int, pageSize: Int): Observable<AdminNoticeHolder> {
        TODO("not implemented")
    }

    override fun fetchConversationDetail(
        uid: Long,
        page: Int,
        pageSize: Int
    ): Observable<DirectConversationHolder> {
        TODO("not implemented")
    }

    override fun getLikedThreadsOfUser(
        page: Int,
        pageSize: Int,
        uid: Long
    ): Observable<ThreadListHolder> {
        TODO("not implemented")
    }

    override fun getFavoriteThreads(
        uid: Long,
        page: Int,
        pageSize: Int
    ): Observable<ThreadListHolder> {
        TODO("not implemented")
    }

    override fun getRepliedCommentedThreadsOfUser(
        page: Int,
        pageSize: Int,
        uid: Long
    ): Observable<ThreadListHolder> {
        TODO("not implemented")
    }

    override fun getThreadsOfUser(
        page: Int,
        pageSize: Int,
        uid: Long
    ): Observable<ThreadListHolder> {
        TODO("not implemented")
    }

    override fun applyMedal(medalId: Int): Observable<HttpResult<Unit>> {
        TODO("not implemented")
    }

    override fun getLightTopic(page: Int, pageSize: Int): Observable<HttpResult<LightTopicThreadBean>> {
        TODO("not implemented")
    }

    override fun getUserPoints(
        page: Int,
        pageSize: Int
    ): Observable<HttpResult<UserPointsBean>> {
        TODO("not implemented")
    }

    override fun getUserExperience(
        page: Int,
        pageSize: Int,
        gid: Int
    ): Observable<HttpResult<UserExBean>> {
        TODO("not implemented")
    }

    override fun getRareMedalDetail(medalId: Int): Observable<HttpResult<MedalDetailBean>> {
        TODO("not implemented")
    }

    override fun getMedalLogs(): Observable<HttpResult<MedalLogsResp>> {
        TODO("not implemented")
    }

    override fun getMedalRule(): Observable<HttpResult<MedalRuleResp>> {
        TODO("not implemented")
    }

    override fun getMedalsOwned(uid: Int?): Observable<HttpResult<MedalList>> {
        TODO("not implemented")
    }

    override fun addFavorite(tid: Long): Observable<HttpResult<Favorite>> {
        TODO("not implemented")
    }

    override fun deleteFavorite(tid: Long, favid: Int): Observable<HttpResult<Favorite>> {
        TODO("not implemented")
    }

    override fun fortuneTaskOltime(): Observable<HttpResult<JsonArray>> {
        TODO("not implemented")
    }

    override fun getHotThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder> {
        TODO("not implemented")
    }

    override fun getNewThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder> {
        TODO("not implemented")
    }

    override fun getTopCard(fid: String): Observable<BoardHolder> {
        TODO("not implemented")
    }

    override fun getAcquisitionTime(uid: Long): Observable<Any> {
        TODO("not implemented")
    }

    override fun postSync(reserve: Int): Observable<UserInfo> {
        TODO("not implemented")
    }

    override fun postSyncData(): Observable<SyncData> {
        TODO("not implemented")
    }

    override fun getPostReply(pid: Long, page: Int, pageSize: Int): Observable<CommentDetail> {
        TODO("not implemented")
    }

    override fun postCheckProfile(): Observable<Any> {
        TODO("not implemented")
    }

    override fun postToServer(
        subject: String,
        fid: Int,
        message: String,
        imgs: HashMap<String, RequestBody>?
    ): Observable<HttpResult<PostThreadResult>> {
        TODO("not implemented")
    }

    override fun requireRemoteVersion(version: String): Observable<AppInfo> {
        TODO("not implemented")
    }

    override fun getUserInfo(uid: Long): Observable<UserInfo> {
        TODO("not implemented")
    }

    override fun getUserAuthInfoCache(): Observable<UserInfo> {
        TODO("not implemented")
    }

    override fun getForum(forumId: Int): Observable<Forum> {
        TODO("not implemented")
    }

    /**
     * currentVer is only written to the log. The result comes entirely from the DAO, whatever
     * version is passed.
     */
    override fun getForums(currentVer: String?): Observable<List<CategoryHolder>> {
        Log.i(TAG, "getForums-$currentVer")
        // Observable.create defers the work, so the DAO query runs on each subscription rather
        // than when getForums is called. The query runs on whatever scheduler the subscriber
        // chooses.
        return Observable.create {
            subscriber ->
            val forums = mForumCategoryListDao.getAllCategories()
            // A non-empty list is emitted once and then the stream completes. For example, three
            // stored categories give one onNext carrying a list of three, followed by onComplete.
            if (forums.isNotEmpty()) {
                subscriber.onNext(forums)
                subscriber.onComplete()
            } else {
                // An empty table counts as a cache miss. The version and first-page keys are
                // cleared before LocalDataNotFoundException is signalled, so anything reading the
                // version key after the error finds it absent.
                invalidateForumCache()
                subscriber.onError(LocalDataNotFoundException())
            }
        }
    }

    override fun getInfoThreads(
        page: Int,
        pageSize: Int,
        localVersion: String?
    ): Observable<InfoThreadHolder> {
        Log.i(TAG, "getInfoThreads, page: $page, size: $pageSize")
        // Only page is passed to InfoThreadsOnSubscribe. pageSize appears only in the log line
        // above, and localVersion is not used here at all.
        return Observable.create(InfoThreadsOnSubscribe(page))
    }

    override fun getloginCreteNewAccount(bs_unionid: String): Observable<UserInfo> {
        TODO("not implemented")
    }

    /**
     * Hands the list straight to the DAO's insertAll, with no Observable around it, so the work
     * runs on whichever thread calls this method. getForums reads these rows back.
     */
    override fun saveAllForums(forums: List<CategoryHolder>) {
        Log.i(TAG, "saveAllForums")
        mForumCategoryListDao.insertAll(forums)
    }

    override fun saveHomeFirstPage(holder: InfoThreadHolder) {
        Log.i(TAG, "saveHomeFirstPage")
        // A fresh Gson serializes the whole holder into one string. Writing it replaces any
        // earlier first page stored under the same key.
        val firstPageContent = Gson().toJson(holder)
        // This is the key that invalidateForumCache removes, so a logout or an empty category
        // table discards this cached page.
        SPUtils.getInstance().put("com.mivarex.PREF_KEY_HOME_FIRST_PAGE", firstPageContent)
        Log.i(TAG, "first page cached")
    }

    companion object {
        const val TAG = "ForumLocalDataSource"
        @Volatile
        private var instance: ForumLocalDataSource? = null
        /**
         * A dedicated lock object, so locking here cannot contend with other code that
         * synchronizes on the companion or on the class.
         */
        private object GetInstanceLock

        /**
         * Uses double-checked locking. The outer check skips the lock once an instance exists. The
         * inner check stops two threads that both saw null from each building an instance.
         * Arguments from any call after the first are ignored, so the first Context and DAO stay
         * in use.
         */
        fun getInstance(
            context: Context,
            forumCategoryListDao: ForumCategoryListDao
        ): ForumLocalDataSource {
            if (instance == null) {
                synchronized(GetInstanceLock){
                    if (instance == null) {
                        instance = ForumLocalDataSource(context, forumCategoryListDao)
                    }
                }
            }
            // The elvis operator turns the nullable property into the non-null return type. No
            // code here sets instance back to null once it is assigned.
            return instance ?: throw NullPointerException()
        }
    }
}
