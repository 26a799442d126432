/*
 * Declares the HTTP endpoints of the forum backend as Retrofit interface methods, plus a factory
 * that turns them into a working client. Each method maps to one request. Read calls are mostly
 * GETs that carry paging and ids as query parameters and a token header. Write calls are POSTs
 * that add a timestamp header and send their payload in one of three ways: as a Gson-encoded
 * string body, as a body_params query value, or as multipart parts. The companion builds the
 * implementation with a Gson converter and an RxJava2 call adapter. The returned Observables are
 * cold, so no request is sent until a caller subscribes, and each subscription sends it again.
 */
package com.mivarex.forum.retrofit

import com.mivarex.forum.data.AdminNoticeHolder
import com.mivarex.forum.data.AppInfo
import com.mivarex.forum.data.BoardHolder
import com.mivarex.forum.data.BoardsHolder
import com.mivarex.forum.data.CommentDetail
import com.mivarex.forum.data.CommentHide
import com.mivarex.forum.data.CommonMedalsResp
import com.mivarex.forum.data.DirectConversationHolder
import com.mivarex.forum.data.DirectConversationListHolder
import com.mivarex.forum.data.EmptyHolder
import com.mivarex.forum.data.Favorite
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
import com.mivarex.forum.data.SyncData
import com.mivarex.forum.data.TestEncrypt
import com.mivarex.forum.data.ThreadDetail
import com.mivarex.forum.data.ThreadListHolder
import com.mivarex.forum.data.ThreadPost
import com.mivarex.forum.data.UserExBean
import com.mivarex.forum.data.UserInfo
import com.mivarex.forum.data.UserPointsBean
import com.mivarex.forum.data.source.remote.ForumRemoteDataSource
import com.mivarex.forum.post.PostThreadResult
import com.google.gson.JsonArray

import io.reactivex.Observable

import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

/**
 * The outer interface declares no methods of its own; it only scopes the nested API interface and
 * the companion factory.
 */
interface ForumRetrofitService {

    /**
     * This class includes all retrofit API functions used in the Forum APP.
     */
    interface BSForumApi {


        /**
         * Retrofit skips null query and header values, so getBoards(token = null) sends only the
         * fixed version and module parameters and no token header.
         */
        @GET("/api/mobile/index.php?version=4&module=forumindex")
        fun getBoards(
                @Header("token") token: String?,
                @Query("changetime") currentVer: String? = null
        ): Observable<HttpResult<BoardsHolder>>

        /**
         * currentVer has a default but comes before token, so a caller who leaves it out must pass
         * token as a named argument.
         */
        @GET("/api/mobile/index.php?version=4&module=appinformation4")
        fun getInfoThreads(
                @Query("page") page: Int,
                @Query("pagesize") pageSize: Int,
                @Query("changetime") currentVer: String? = null,
                @Header("token") token: String?
        ): Observable<HttpResult<InfoThreadHolder>>

        /**
         * order and filter are omitted from the URL when null, and the server then applies its own
         * defaults; fid is sent as an Int here.
         */
        @GET("/appapi2/index.php?module=forumdisplay1")
        fun getForumThreads(
                @Query("page") page: Int,
                @Query("pagesize") pageSize: Int,
                @Query("fid") forumId: Int,
                @Query("order") order: String?,
                @Query("filter") filter: String?,
                @Header("token") token: String?
        ): Observable<HttpResult<BoardHolder>>

        /**
         * Returns the same BoardHolder shape as getForumThreads, but takes fid as a String rather
         * than an Int.
         */
        @GET("/appapi2/index.php?module=threadstick")
        fun getTopCard(
                @Query("fid") fid: String,
                @Header("token") token: String?
        ): Observable<HttpResult<BoardHolder>>

        /**
         * tid is a Long, unlike the Int forum id; paging is passed as page and pagesize like the
         * list calls.
         */
        @GET("/appapi2/index.php?version=4&module=viewthread4")
        fun getTopicDetail(
                @Query("order") order: String?,
                @Query("tid") tid: Long,
                @Query("page") page: Int,
                @Query("pagesize") pageSize: Int,
                @Header("token") token: String?
        ): Observable<HttpResult<ThreadDetail>>

        /**
         * The parameter named token fills the timestamp header. The Gson converter serializes the
         * String body as a quoted, escaped JSON string literal, not as raw text.
         */
        @POST("/appapi2/index.php?module=test_encrypt")
        fun getTestEncrypt(
                @Header("timestamp") token: String,
                @Body uid: String
        ): Observable<HttpResult<List<TestEncrypt>>>

        /**
         * Form-encoded: the username value is sent under the field name msgfrom, and a null field
         * is left out of the form entirely.
         */
        @FormUrlEncoded
        @POST("/appapi2/login.php")
        fun login(
                @Field("msgfrom") username: String?,
                @Field("password") password: String?
        ): Observable<HttpResult<UserInfo>>

        /**
         * Like the other login variants below, this one sends a timestamp header and a
         * Gson-encoded string body, and expects a UserInfo back.
         */
        @POST("/appapi2/create.php")
        fun loginCreteNewAccount(
                @Header("timestamp") timestamp: String,
                @Body uid: String
        ): Observable<HttpResult<UserInfo>>

        @POST("/appapi2/milogin.php")
        fun loginViaXiaomi(
                @Header("timestamp") timestamp: String,
                @Body uid: String
        ): Observable<HttpResult<UserInfo>>

        @POST("/appapi2/bs_login.php")
        fun loginViaMivaRex(
                @Header("timestamp") timestamp: String,
                @Body uid: String
        ): Observable<HttpResult<UserInfo>>

        /**
         * Requires an explicit uid; the token header is omitted when null.
         */
        @GET("/appapi2/index.php?module=favorite_list")
        fun getFavoriteThreads(
                @Query("uid") uid: Long,
                @Query("page") page: Int,
                @Query("pagesize") pageSize: Int,
                @Header("token") token: String?
        ): Observable<HttpResult<ThreadListHolder>>

        /**
         * The path already fixes type=thread. A non-null type is appended as a second type
         * parameter beside it, while a null one is dropped, leaving only the fixed value.
         */
        @GET("/appapi2/index.php?module=space_thread&type=thread")
        fun getThreadList(
                @Query("type") type: String?,
                @Query("page") page: Int,
                @Query("pagesize") pageSize: Int,
                @Query("uid") uid: Long,
                @Header("token") token: String?
        ): Observable<HttpResult<ThreadListHolder>>

        @GET("/appapi2/index.php?module=user_detail")
        fun getUserInfo(
                @Query("uid") uid: Long,
                @Header("token") token: String?
        ): Observable<HttpResult<UserInfo>>

        /**
         * The token comes first here, unlike most paged calls, which put it last.
         */
        @GET("/appapi2/index.php?module=user_points")
        fun getUserPoints(
                @Header("token") token: String?,
                @Query("page") page: Int,
                @Query("pagesize") pageSize: Int

        ): Observable<HttpResult<UserPointsBean>>

        /**
         * Pages through the replies under the post identified by pid.
         */
        @GET("/appapi2/index.php?module=post_getreply3")
        fun getPostReply(
                @Query("pid") pid: Long,
                @Query("page") page: Int,
                @Query("pagesize") pageSize: Int,
                @Header("token") token: String?
        ): Observable<HttpResult<CommentDetail>>

        /**
         * The payload is URL-encoded into the query string, so this POST carries no body of its
         * own; Retrofit sends an empty request body instead.
         */
        @POST("/appapi2/index.php?module=post_comment3")
        fun sendComment(
                @Header("token") token: String?, @Header("timestamp") timestamp: String, @Query("body_params") body: String
        ): Observable<HttpResult<ThreadPost>>

        /**
         * Same module as sendComment, but multipart. Each map key becomes a form-data part name.
         * An empty map leaves the body with no parts, and OkHttp's multipart builder rejects that
         * when the request is built.
         */
        @Multipart
        @POST("/appapi2/index.php?module=post_comment3")
        fun sendCommentWithImages(
                @PartMap img: HashMap<String, RequestBody>,
                @Header("token") token: String?,
                @Header("timestamp") timestamp: String,
                @Query("body_params") body: String
        ): Observable<HttpResult<ThreadPost>>

        /**
         * Unlike sendComment, the payload travels as a Gson-encoded string body rather than a
         * query value.
         */
        @POST("/appapi2/index.php?module=post_reply3")
        fun sendReply(
                @Header("token") token: String?, @Header("timestamp") timestamp: String, @Body black_char: String
        ): Observable<HttpResult<ThreadPost>>

        /**
         * This overload has no parts; the multipart overload below reaches the same module and
         * differs only by its image map.
         */
        @POST("/appapi2/index.php?module=post_newthread2")
        fun sendPostThreadContent(
                @Header("token") token: String?, @Header("timestamp") timestamp: String, @Query("body_params") body: String
        ): Observable<HttpResult<PostThreadResult>>

        /**
         * Overload chosen whenever a part map is passed; the same non-empty rule applies as for
         * sendCommentWithImages.
         */
        @Multipart
        @POST("/appapi2/index.php?module=post_newthread2")
        fun sendPostThreadContent(
                @PartMap img: HashMap<String, RequestBody>,
                @Header("token") token: String?,
                @Header("timestamp") timestamp: String,
                @Query("body_params") body: String
        ): Observable<HttpResult<PostThreadResult>>

        /**
         * A state-changing action sent as a GET, identified by tid, pid and an integer type.
         */
        @GET("/appapi2/index.php?module=forum_postpraise")
        fun submitLike(
                @Query("tid") tid: Long,
                @Query("pid") pid: Long,
                @Query("type") type: Int,
                @Header("token") token: String?
        ): Observable<HttpResult<Unit>>

        /**
         * Lists the threads under votepolled for the given uid, in pages.
         */
        @GET("/appapi2/index.php?module=votepolled")
        fun getVotes(
                @Query("uid") uid: Long,
                @Query("page") page: Int,
                @Query("pagesize") pageSize: Int,
                @Header("token") token: String?

        ): Observable<HttpResult<ThreadListHolder>>

        /**
         * polloptionids is passed through as one string, URL-encoded by Retrofit, so the caller
         * must build the joined id list.
         */
        @GET("/appapi2/index.php?module=votepoll")
        fun sendVotes(
                @Query("tid") tid: Long,
                @Query("polloptionids") polloptionids: String,
                @Header("token") token: String?
        ): Observable<HttpResult<Poll>>

        /**
         * The thread id is sent under the query name id.
         */
        @GET("/appapi2/index.php?module=favorite_action&type=thread")
        fun addFavorite(
                @Query("id") tid: Long,
                @Header("token") token: String?
        ): Observable<HttpResult<Favorite>>

        /**
         * Deletion needs both the thread id and the favid returned for that favorite.
         */
        @GET("/appapi2/index.php?module=favorite_action&type=thread&op=delete")
        fun deleteFavorite(
                @Query("id") tid: Long,
                @Query("favid") favid: Int,
                @Header("token") token: String?
        ): Observable<HttpResult<Favorite>>

        @POST("/appapi2/index.php?module=modify_profile")
        fun updateUserProfile(
                @Header("token") token: String?, @Header("timestamp") timestamp: String, @Body mivaRex: String
        ): Observable<HttpResult<Unit>>

        /**
         * The search value travels as a Gson-encoded string body on a POST, not as a query
         * parameter.
         */
        @POST("/appapi2/index.php?module=search")
        fun searchViaApi(
                @Header("token") token: String?, @Header("timestamp") timestamp: String, @Body searchVal: String
        ): Observable<HttpResult<ThreadListHolder>>

        @GET("/appapi2/index.php?module=latest_version")
        fun getAppInfo(
                @Header("token") token: String?
        ): Observable<HttpResult<AppInfo>>

        @POST("/appapi2/index.php?module=renameuser")
        fun updateUsername(
                @Header("token") token: String?, @Header("timestamp") timestamp: String, @Body mivaRex: String
        ): Observable<HttpResult<Unit>>

        /**
         * The free-text message is URL-encoded into the query string along with the three ids.
         */
        @GET("/appapi2/index.php?module=report")
        fun report(
                @Query("uid") uid: Long,
                @Query("tid") tid: Long,
                @Query("pid") pid: Long,
                @Query("message") message: String,
                @Header("token") token: String?
        ): Observable<HttpResult<EmptyHolder>>

        @Multipart
        @POST("/appapi2/index.php?module=modify_avatar")
        fun updateAvatar(
                @Part file: MultipartBody.Part, @Header("token") token: String?, @Header("timestamp") timestamp: String
        ): Observable<HttpResult<String>>

        /**
         * Hides a single comment via the hidepost action, while getPostHide uses the hide action
         * on the same module.
         */
        @POST("/appapi2/index.php?module=topicadmin&action=hidepost")
        fun getCommentHide(
                @Header("token") token: String?, @Header("timestamp") timestamp: String, @Body mivaRex: String
        ): Observable<HttpResult<CommentHide>>

        @POST("/appapi2/index.php?module=topicadmin&action=hide")
        fun getPostHide(
                @Header("token") token: String?, @Header("timestamp") timestamp: String, @Body mivaRex: String
        ): Observable<HttpResult<PostHide>>

        @GET("/appapi2/index.php?module=notice_system")
        fun getAdminNotices(
                @Query("page") page: Int,
                @Query("pagesize") pageSize: Int,
                @Header("token") token: String?
        ): Observable<HttpResult<AdminNoticeHolder>>

        /**
         * Like-notifications and comment-notifications come from separate modules with different
         * result types.
         */
        @GET("/appapi2/index.php?module=notice_praise2")
        fun getMessagesOfLike(
                @Query("page") page: Int,
                @Query("pagesize") pageSize: Int,
                @Header("token") token: String?
        ): Observable<HttpResult<MsgLikeData>>

        @GET("/appapi2/index.php?module=notice_comment3")
        fun getMessagesOfPost(
                @Query("page") page: Int,
                @Query("pagesize") pageSize: Int,
                @Header("token") token: String?
        ): Observable<HttpResult<MsgPostData>>

        /**
         * Takes no parameters beyond the token, so it acts on every notice of that token's user.
         */
        @GET("/appapi2/index.php?module=clean_notice")
        fun markAllNoticesRead(
                @Header("token") token: String?
        ): Observable<HttpResult<Unit>>

        /**
         * Reaches the same test_encrypt module as getTestEncrypt, but as a GET with no body, and
         * parses a PostStamp instead of a list.
         */
        @GET("/appapi2/index.php?module=test_encrypt")
        fun getPostStamp(
                @Header("token") token: String?,
                @Header("timestamp") timestamp: String

        ): Observable<HttpResult<PostStamp>>

        @POST("/appapi2/index.php?module=send_pm")
        fun sendDirectMessage(
                @Header("token") token: String?,
                @Header("timestamp") timestamp: String,
                @Body mivaRex: String
        ): Observable<HttpResult<Unit>>

        @GET("/appapi2/index.php?module=light_topic")
        fun getLightTopic(
                @Header("token") token: String?,
                @Query("page") page: Int,
                @Query("pagesize") pageSize: Int


        ): Observable<HttpResult<LightTopicThreadBean>>


        /**
         * The conversation list is keyed only by the token, while getConversationDetail below
         * selects one partner through the touid query.
         */
        @GET("/appapi2/index.php?module=private_message")
        fun getDirectConversationList(
                @Query("page") page: Int,
                @Query("pagesize") pageSize: Int,
                @Header("token") token: String?
        ): Observable<HttpResult<DirectConversationListHolder>>

        @GET("/appapi2/index.php?module=pm_list1")
        fun getConversationDetail(
                @Query("touid") uid: Long,
                @Query("page") page: Int,
                @Query("pagesize") pageSize: Int,
                @Header("token") token: String?
        ): Observable<HttpResult<DirectConversationHolder>>

        /**
         * The path has no leading slash, so Retrofit resolves it against the base URL's path
         * rather than the host root. With Observable<Any>, Gson yields maps, lists, strings or
         * doubles instead of a typed result.
         */
        @GET("appapi2/index.php?module=signin")
        fun getSign(
                @Header("token") token: String?
        ): Observable<Any>

        @GET("/appapi2/index.php?module=signin_remind")
        fun getSignRemind(
                @Header("token") token: String?
        ): Observable<Any>

        /**
         * Several methods share the home_medal module: this one sends only uid, getAcquisitionTime
         * passes action as a parameter, and getMedalLogs and applyMedal fix action in the path.
         */
        @GET("/appapi2/index.php?module=home_medal")
        fun getMedalWalls(
                @Header("token") token: String?,
                @Query("uid") uid: Long
        ): Observable<HttpResult<MedalList>>

        @POST("/appapi2/index.php?module=medal_layer_open")
        fun getMedalsOwned(
                @Header("token") token: String?,
                @Header("timestamp") timestamp: String,
                @Body body: String
        ): Observable<HttpResult<MedalList>>

        /**
         * A POST with no body parameter, so Retrofit sends an empty body; only the two headers
         * carry data.
         */
        @POST("/appapi2/index.php?module=check_profile")
        fun postCheckProfile(
                @Header("token") token: String?,
                @Header("timestamp") timestamp: String
        ): Observable<Any>

        /**
         * Sends a timestamp header on a GET, which the other GETs here do not.
         */
        @GET("/appapi2/index.php?module=home_medal")
        fun getAcquisitionTime(
                @Header("token") token: String?,
                @Header("timestamp") timestamp: String,
                @Query("action") action: String,
                @Query("uid") uid: Long
        ): Observable<Any>

        /**
         * Despite its name this is a GET carrying only the token; postSync below is the POST that
         * sends the data.
         */
        @GET("/appapi2/index.php?module=user_data_check")
        fun postSyncData(
                @Header("token") token: String?
        ): Observable<HttpResult<SyncData>>

        @POST("/appapi2/index.php?module=data_sync")
        fun postSync(
                @Header("token") token: String?,
                @Header("timestamp") timestamp: String,
                @Body body: String
        ): Observable<HttpResult<UserInfo>>

        /**
         * The payload is kept as a raw Gson JsonArray, so callers must read its elements
         * themselves.
         */
        @GET("/appapi2/index.php?module=fortune_task_oltime")
        fun fortuneTaskOltime(
                @Header("token") token: String?
        ): Observable<HttpResult<JsonArray>>

        /**
         * gid selects the user group whose experience data is paged.
         */
        @GET("/appapi2/index.php?module=usergroup")
        fun getUserExperience(
                @Header("token") token: String?, @Query("page") page: Int, @Query("pagesize") pageSize: Int, @Query("gid") gid: Int
        ): Observable<HttpResult<UserExBean>>

        @GET("/appapi2/index.php?module=common_medal")
        fun getCommonMedals(
                @Header("token") token: String?,
                @Query("uid") uid: Long
        ): Observable<HttpResult<CommonMedalsResp>>

        @GET("/appapi2/index.php?module=common_medal_rule")
        fun getMedalRule(
                @Header("token") token: String?
        ): Observable<HttpResult<MedalRuleResp>>

        @GET("/appapi2/index.php?module=home_medal&action=log")
        fun getMedalLogs(
                @Header("token") token: String?
        ): Observable<HttpResult<MedalLogsResp>>

        /**
         * Rare and common medal details come from different modules and parse into different
         * types: MedalDetailBean here, MedalDetailResp below.
         */
        @GET("/appapi2/index.php?module=home_medal_view")
        fun getRareMedalDetail(
                @Header("token") token: String?,
                @Query("medal_id") medalId: Int
        ): Observable<HttpResult<MedalDetailBean>>

        @GET("/appapi2/index.php?module=common_medal_level")
        fun getCommonMedalDetail(
                @Header("token") token: String?,
                @Query("medal_id") medalId: Int
        ): Observable<HttpResult<MedalDetailResp>>

        /**
         * The medal id is sent under medalid, without the underscore used by the two detail calls.
         */
        @GET("/appapi2/index.php?module=home_medal&action=apply")
        fun applyMedal(
                @Header("token") token: String?,
                @Query("medalid") medalid: Int
        ): Observable<HttpResult<Unit>>
    }

    /**
     * Holds the default base URL and the only factory that builds a BSForumApi.
     */
    companion object {
        /**
         * Fallback host and port used when the host.forum system property is unset.
         */
        const val FORUM_BASE_URL = "https://bbsapi.forum-app.example:1443"

        /**
         * The host comes from the host.forum setting, FORUM_BASE_URL by default.
         */
        fun createForumWebService(dataSource: ForumRemoteDataSource): BSForumApi = Retrofit.Builder()
            .baseUrl(System.getProperty("host.forum", FORUM_BASE_URL))
            .client(OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(BSForumApi::class.java)
    }
}
