/*
 * Declares the forum's data operations: login and accounts, boards and threads, replies,
 * favorites, likes, messages, medals, points and profile edits. Nearly every call returns an
 * RxJava Observable, so the result or error reaches the caller only through a subscription. Paged
 * reads take page and pageSize. Some responses come wrapped in HttpResult and others as bare
 * holders. The write-only members have no return value: logout, the search history changes,
 * saveAllForums and saveHomeFirstPage. The two save methods take the same CategoryHolder list and
 * InfoThreadHolder types that getForums and getInfoThreads emit.
 */
package com.mivarex.forum.data.datasource

import android.accounts.Account
import android.app.Activity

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
import com.mivarex.forum.post.PostThreadResult
import com.google.gson.JsonArray

import io.reactivex.Observable

import java.io.File
import java.util.HashMap

import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONException

interface ForumDataSource {

    /**
     * Synchronous, unlike the Observable-based calls below, so it can be checked before issuing a
     * request.
     */
    fun isLoggedIn(): Boolean

    fun getRepliedCommentedThreadsOfUser(page: Int, pageSize: Int, uid: Long): Observable<ThreadListHolder>

    /**
     * Emits Any, so callers must cast the value themselves and the compiler checks nothing;
     * getSignRemind and getAcquisitionTime work the same way.
     */
    fun getSign(): Observable<Any>

    fun getSignRemind(): Observable<Any>

    fun getLightTopic(page: Int, pageSize: Int): Observable<HttpResult<LightTopicThreadBean>>

    fun getAcquisitionTime(uid: Long):Observable<Any>

    fun getUserPoints(page: Int, pageSize: Int):Observable<HttpResult<UserPointsBean>>

    /**
     * Both login variants emit UserInfo. This one takes a code string, and getloginCreteNewAccount
     * takes bs_unionid.
     */
    fun getloginViaMivaRex(code: String): Observable<UserInfo>

    fun getloginCreteNewAccount(bs_unionid: String): Observable<UserInfo>

    /**
     * Returns nothing, so callers get neither a completion signal nor an error from it.
     */
    fun logout()

    /**
     * currentVer may be null. The emitted list has the type that saveAllForums accepts.
     */
    fun getForums(currentVer: String?): Observable<List<CategoryHolder>>

    fun getForum(forumId: Int): Observable<Forum>

    /*
     * 站内搜索历史
     */
    fun loadSearchHistory(): Observable<List<SearchKeyword>>

    /**
     * This and the next two are fire-and-forget. The history is read back only through
     * loadSearchHistory.
     */
    fun addSearchKeyword(keyword: String)

    fun removeSearchKeyword(keyword: String)

    fun clearSearchHistory()

    fun getUserInfo(uid: Long): Observable<UserInfo>

    fun getMessagesOfLike(page: Int, pageSize: Int): Observable<MsgLikeData>

    fun getMessagesOfPost(page: Int, pageSize: Int): Observable<MsgPostData>

    /**
     * The per-user lists emit a bare ThreadListHolder, while search wraps one in HttpResult. Only
     * the wrapped form exposes the response status fields.
     */
    fun getLikedThreadsOfUser(page: Int, pageSize: Int, uid: Long): Observable<ThreadListHolder>

    fun getThreadsOfUser(page: Int, pageSize: Int, uid: Long): Observable<ThreadListHolder>

    /**
     * New, hot and digest share one signature and emit BoardHolder. getTopCard instead takes the
     * board id as a String.
     */
    fun getNewThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder>

    fun getHotThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder>

    fun getDigestThreads(forumId: Int, page: Int, pagesize: Int): Observable<BoardHolder>

    fun getTopCard(fid: String): Observable<BoardHolder>

    fun getTopicDetail(order: String?, tid: Long, page: Int, pagesize: Int): Observable<HttpResult<ThreadDetail>>

    fun getPostReply(pid: Long, page: Int, pageSize: Int): Observable<CommentDetail>

    /**
     * sendReply and sendComment have identical signatures. pid is nullable here but non-null in
     * getPostReply.
     */
    fun sendReply(tid: Long, pid: Long?, message: String): Observable<HttpResult<ThreadPost>>

    fun sendComment(tid: Long, pid: Long?, message: String): Observable<HttpResult<ThreadPost>>

    /**
     * images maps String keys to OkHttp RequestBody parts. It is non-null here, while postToServer
     * accepts a null map.
     */
    fun sendCommentWithImages(
        tid: Long,
        pid: Long?,
        message: String,
        images: HashMap<String, RequestBody>
    ): Observable<HttpResult<ThreadPost>>

    /**
     * uid comes first here, but last in getThreadsOfUser and getLikedThreadsOfUser.
     */
    fun getVotes(uid: Long, page: Int, pageSize: Int): Observable<ThreadListHolder>

    fun search(order: String?, page: Int, pageSize: Int, key: String): Observable<HttpResult<ThreadListHolder>>

    fun getFavoriteThreads(uid: Long, page: Int, pageSize: Int): Observable<ThreadListHolder>

    fun addFavorite(tid: Long): Observable<HttpResult<Favorite>>

    /**
     * Deleting needs the favid Int as well as tid.
     */
    fun deleteFavorite(tid: Long, favid: Int): Observable<HttpResult<Favorite>>

    /**
     * Both ids are required. The HttpResult<Unit> carries status only, no data.
     */
    fun likePost(tid: Long, pid: Long): Observable<HttpResult<Unit>>

    fun unlikePost(tid: Long, pid: Long): Observable<HttpResult<Unit>>

    fun sendDirectMessage(touid: Long, message: String): Observable<HttpResult<Unit>>

    fun fetchConversationDetail(uid: Long, page: Int, pageSize: Int): Observable<DirectConversationHolder>

    fun fetchDirectConversationList(page: Int, pageSize: Int): Observable<DirectConversationListHolder>

    fun markAllNoticesRead(): Observable<HttpResult<Unit>>

    fun fetchAdminNoticeList(page: Int, pageSize: Int): Observable<AdminNoticeHolder>

    fun loginViaSysXiaomi(activity: Activity): Observable<UserInfo>

    /**
     * Synchronous, and returns null when no Account is found, so callers must handle null before
     * using it.
     */
    fun getAndroidXiaomiAccount(): Account?

    fun loginViaXiaomi(activity: Activity): Observable<UserInfo>

    /**
     * Takes a version string and emits AppInfo.
     */
    fun requireRemoteVersion(version: String): Observable<AppInfo>

    fun getUserAuthInfoCache(): Observable<UserInfo>

    /**
     * Takes the image as a File and emits an HttpResult wrapping a String.
     */
    fun updateAvatar(avatar: File): Observable<HttpResult<String>>

    fun queryRelatedForums(key: String): Observable<RelatedForumList>

    /*
     用户信息变更
     */
    fun updateUserProfile(
        gender: String?,
        mobile: String?,
        birthday: String?,
        address: String?,
        wechat: String?,
        qq: String?,
        bio: String?
    ): Observable<HttpResult<Unit>>

    /*
     论坛缓存更新
     */
    fun saveAllForums(forums: List<CategoryHolder>)

    /*
     社区缓存更新
     */
    fun saveHomeFirstPage(holder: InfoThreadHolder)

    /*
     获取社区列表
     */
    fun getInfoThreads(page: Int, pageSize: Int, localVersion: String?): Observable<InfoThreadHolder>

    /*
     发帖,上传
     */
    fun postToServer(subject: String, fid: Int, message: String, imgs: HashMap<String, RequestBody>?): Observable<HttpResult<PostThreadResult>>

    /*
     发帖/回帖:投票
     */
    fun sendVote(tid: Long, votes: String): Observable<HttpResult<Poll>>

    /*
     获取所有帖子标签下的帖子.
     */
    fun getPostStamp(): Observable<PostStamp>

    /*
     check 个人信息设置
    */
    fun postCheckProfile():Observable<Any>
    /*
     修改用户名
    */
    fun updateUsername(username:String):Observable<HttpResult<Unit>>


    /**
     * The common variant emits MedalDetailResp, while the rare variant emits a different type,
     * MedalDetailBean.
     */
    fun getCommonMedalDetail(medalId: Int):Observable<HttpResult<MedalDetailResp>>
    fun getRareMedalDetail(medalId: Int):Observable<HttpResult<MedalDetailBean>>

    fun getMedalLogs():Observable<HttpResult<MedalLogsResp>>
    fun getMedalRule():Observable<HttpResult<MedalRuleResp>>

    fun loadMedalWalls(uid: Long):Observable<HttpResult<MedalList>>
    /**
     * Takes a nullable Int uid, while loadMedalWalls and getCommonMedals take a non-null Long.
     */
    fun getMedalsOwned(uid: Int?):Observable<HttpResult<MedalList>>
    fun applyMedal(medalId:Int):Observable<HttpResult<Unit>>
    fun getCommonMedals(uid:Long):Observable<HttpResult<CommonMedalsResp>>

    /**
     * fid and tid may be null. hidden is an Int, and the result comes back unwrapped as PostHide.
     */
    fun getPostHide(fid: Long?, tid: Long?, hidden: Int):Observable<PostHide>

    /**
     * topiclist is an org.json JSONArray, while fortuneTaskOltime emits a Gson JsonArray. The two
     * types are not interchangeable.
     */
    fun getCommentHide(fid: Long?, tid: Long?, hidden: Int, topiclist:JSONArray):Observable<CommentHide>

    /**
     * Emits raw Gson JSON inside HttpResult, leaving any parsing to the caller.
     */
    fun fortuneTaskOltime():Observable<HttpResult<JsonArray>>

    fun getUserExperience(page:Int,pageSize:Int,gid:Int):Observable<HttpResult<UserExBean>>

    /**
     * Emits UserInfo, whereas postSyncData emits SyncData.
     */
    fun postSync(reserve:Int):Observable<UserInfo>

    /**
     * uid, tid and pid are all Long, so passing them in the wrong order still compiles.
     */
    fun reportThread(
        uid:Long,
        tid:Long,
        pid:Long,
        reason:String):Observable<HttpResult<EmptyHolder>>
    /*
    测试加密
     */
    @Throws(JSONException::class)
    fun getTestEncrypt(body1:String,body2:String,body:String):Observable<List<TestEncrypt>>
    /*
    Sync
     */
    fun postSyncData():Observable<SyncData>

}
