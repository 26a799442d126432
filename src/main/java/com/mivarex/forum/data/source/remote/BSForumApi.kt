package com.mivarex.forum.data.source.remote

import com.mivarex.forum.data.AdminNoticeHolder
import com.mivarex.forum.data.AppInfo
import com.mivarex.forum.data.BoardHolder
import com.mivarex.forum.data.BoardsHolder
import com.mivarex.forum.data.CommentDetail
import com.mivarex.forum.data.DirectConversationHolder
import com.mivarex.forum.data.DirectConversationListHolder
import com.mivarex.forum.data.Favorite
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.InfoThreadHolder
import com.mivarex.forum.data.MsgLikeData
import com.mivarex.forum.data.MsgPostData
import com.mivarex.forum.data.Poll
import com.mivarex.forum.data.ThreadDetail
import com.mivarex.forum.data.ThreadListHolder
import com.mivarex.forum.data.ThreadPost
import com.mivarex.forum.data.UserInfo
import com.mivarex.forum.post.PostThreadResult

import io.reactivex.Observable

import java.util.HashMap

import kotlin.Unit

import okhttp3.MultipartBody
import okhttp3.RequestBody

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
 * Retrofit service for the forum backend. Every path starts with "/", so Retrofit resolves it
 * against the host of the base URL and drops any path the base URL carries.
 */
interface BSForumApi {

    /**
     * Thread Detail
     *
     * @param order Order By
     * @param tid tid
     * @param page Page
     * @param pageSize Page size
     * @param token Token
     */
    @GET("/appapi/index.php?version=4&module=viewthread3")
    fun getTopicDetail(@Query("order") order: String?, @Query("tid") tid: Long, @Query("page") page: Int, @Query("pagesize") pageSize: Int,
                       @Header("token") token: String): Observable<HttpResult<ThreadDetail>>

    /**
     * Votes
     *
     * @param tid tid
     * @param polloptionids Vote ids
     * @param token Token
     */
    @GET("/appapi/index.php?module=votepoll")
    fun sendVotes(@Query("tid") tid: Long, @Query("polloptionids") polloptionids: String?,
                  @Header("token") token: String): Observable<HttpResult<Poll>>

    /**
     * Like Topic
     *
     * @param tid Thread id
     * @param pid Reply id
     * @param type Type
     * @param token Token
     */
    @GET("/appapi/index.php?module=forum_postpraise")
    fun submitLike(@Query("tid") tid: Long, @Query("pid") pid: Long, @Query("type") type: Int, @Header("token") token: String): Observable<HttpResult<Unit>>

    /**
     * Favorite Topic
     *
     * @param tid Thread id
     * @param token Token
     */
    @GET("/appapi/index.php?module=favorite_action&type=thread")
    fun addFavorite(@Query("id") tid: Long, @Header("token") token: String): Observable<HttpResult<Favorite>>


    /**
     * Delete Favorite Topic
     *
     * @param tid Thread id
     * @param favid Favorite id
     * @param token Token
     */
    @GET("/appapi/index.php?module=favorite_action&type=thread&op=delete")
    fun deleteFavorite(@Query("id") tid: Long, @Query("favid") favid: Int,
                       @Header("token") token: String): Observable<HttpResult<Favorite>>

    /**
     * Send Reply
     *
     * @param tid tid
     * @param message Message
     * @param token Token
     */
    @Multipart
    @POST("/appapi/index.php?module=post_reply2")
    fun sendReply(
        @Part("tid") tid: Long, @Part("rpid") pid: Long?,
        @Part("message") message: RequestBody, @Header("token") token: String
    ): Observable<HttpResult<ThreadPost>>

    /**
     * Send Comment
     *
     * @param tid tid
     * @param pid Reply ID
     * @param message Message
     * @param token Token
     */
    @Multipart
    @POST("/appapi/index.php?module=post_comment2")
    fun sendComment(
        @Part("tid") tid: Long, @Part("rpid") pid: Long?,
        @Part("message") message: RequestBody, @Header("token") token: String
    ): Observable<HttpResult<ThreadPost>>

    /**
     * Send Comment with images
     *
     * @param tid tid
     * @param pid Reply ID
     * @param message Message
     * @param images attached images
     * @param token Token
     */
    @Multipart
    @POST("/appapi/index.php?module=post_comment2")
    fun sendCommentWithImages(
        @Part("tid") tid: Long, @Part("rpid") pid: Long?, @Part("message") message: RequestBody,
        @PartMap images: HashMap<String, RequestBody>, @Header("token") token: String
    ): Observable<HttpResult<ThreadPost>>

    /**
     * Get Conversation Detail
     *
     * @param uid uid
     * @param page Page
     * @param pageSize Page size
     * @param token Token
     */
    @GET("/appapi/index.php?module=pm_list1")
    fun getConversationDetail(
        @Query("touid") uid: Long, @Query("page") page: Int, @Query("pagesize") pageSize: Int,
        @Header("token") token: String
    ): Observable<HttpResult<DirectConversationHolder>>

    /**
     * Send Message
     *
     * @param touid To uid
     * @param message Message
     * @param token Token
     */
    @POST("/appapi/index.php?module=send_pm")
    @FormUrlEncoded
    fun sendDirectMessage(
        @Field("touid") touid: Long,
        @Field("message") message: String, @Header("token") token: String
    ): Observable<HttpResult<Unit>>

    /**
     * Get User Info
     *
     * @param uid uid
     * @param token Token
     */
    @GET("/appapi/index.php?module=user_detail")
    fun getUserInfo(@Query("uid") uid: Long, @Header("token") token: String): Observable<HttpResult<UserInfo>>

    /**
     * Get Conversation List
     *
     * @param page Page
     * @param pageSize Page size
     * @param token Token
     */
    @GET("/appapi/index.php?module=private_message")
    fun getDirectConversationList(
        @Query("page") page: Int, @Query("pagesize") pageSize: Int,
        @Header("token") token: String
    ): Observable<HttpResult<DirectConversationListHolder>>

    /**
     * Get Thread List
     *
     * @param type Type
     * @param page Page
     * @param pageSize Page size
     * @param uid uid
     * @param token Token
     */
    @GET("/appapi/index.php?module=space_thread&type=thread")
    fun getThreadList(
        @Query("type") type: String, @Query("page") page: Int, @Query("pagesize") pageSize: Int,
        @Query("uid") uid: Long, @Header("token") token: String
    ): Observable<HttpResult<ThreadListHolder>>

    /**
     * Get Vote Thread List
     *
     * @param uid uid
     * @param page Page
     * @param pageSize Page size
     * @param token Token
     */
    @GET("/appapi/index.php?module=votepolled")
    fun getVotes(
        @Query("uid") uid: Long, @Query("page") page: Int, @Query("pagesize") pageSize: Int,
        @Header("token") token: String
    ): Observable<HttpResult<ThreadListHolder>>

    /**
     * Get Favorite Thread List
     *
     * @param uid uid
     * @param page Page
     * @param pageSize Page size
     * @param token Token
     */
    @GET("/appapi/index.php?module=favorite_list")
    fun getFavoriteThreads(
        @Query("uid") uid: Long, @Query("page") page: Int, @Query("pagesize") pageSize: Int,
        @Header("token") token: String
    ): Observable<HttpResult<ThreadListHolder>>

    /**
     * Get Admin Notices
     *
     * @param page Page
     * @param pageSize Page size
     * @param token Token
     */
    @GET("/appapi/index.php?module=notice_system")
    fun getAdminNotices(
        @Query("page") page: Int, @Query("pagesize") pageSize: Int,
        @Header("token") token: String
    ): Observable<HttpResult<AdminNoticeHolder>>

    /**
     * Get Messages Of Like
     *
     * @param page Page
     * @param pageSize Page size
     * @param token Token
     */
    @GET("/appapi/index.php?module=notice_praise")
    fun getMessagesOfLike(
        @Query("page") page: Int, @Query("pagesize") pageSize: Int,
        @Header("token") token: String
    ): Observable<HttpResult<MsgLikeData>>

    /**
     * Get Messages Of Topic Post
     *
     * @param page Page
     * @param pageSize Page size
     * @param token Token
     */
    @GET("/appapi/index.php?module=notice_comment")
    fun getMessagesOfPost(
        @Query("page") page: Int, @Query("pagesize") pageSize: Int,
        @Header("token") token: String
    ): Observable<HttpResult<MsgPostData>>

    /**
     * Get Thread List
     *
     * @param page Page
     * @param pageSize Page size
     * @param forumId fid
     * @param order Order By
     * @param filter Filter
     * @param token Token
     */
    @GET("/appapi/index.php?module=forumdisplay1")
    fun getThreads(
        @Query("page") page: Int, @Query("pagesize") pageSize: Int, @Query("fid") forumId: Int,
        @Query("order") order: String?, @Query("filter") filter: String, @Header("token") token: String
    ): Observable<HttpResult<BoardHolder>>

    /**
     * Get Boards
     *
     * @param token Token
     */
    @GET("/api/mobile/index.php?version=4&module=forumindex")
    fun getBoards(@Header("token") token: String): Observable<HttpResult<BoardsHolder>>

    /**
     * Get Information Thread List
     *
     * @param page Page
     * @param pageSize Page size
     * @param token Token
     */
    @GET("/api/mobile/index.php?version=4&module=appinformation3")
    fun getInfoThreads(
        @Query("page") page: Int, @Query("pagesize") pageSize: Int,
        @Header("token") token: String
    ): Observable<HttpResult<InfoThreadHolder>>

    /**
     * Update User Profile
     *
     * @param gender Gender
     * @param mobile Mobile Number
     * @param birthday Birthday
     * @param address Address
     * @param bio Bio
     * @param wechat Wechat
     * @param token Token
     */
    @POST("/appapi/index.php?module=modify_profile")
    @FormUrlEncoded
    fun updateUserProfile(
        @Field("gender") gender: String, @Field("mobile") mobile: String, @Field("birthday") birthday: String,
        @Field("residence") address: String, @Field("sightml") bio: String, @Field("weixin") wechat: String,
        @Header("token") token: String
    ): Observable<HttpResult<Unit>>


    /**
     * Update Avatar
     *
     * @param file Image File
     * @param token Token
     */
    @POST("/appapi/index.php?module=modify_avatar")
    @Multipart
    fun updateAvatar(
        @Part file: MultipartBody.Part, @Header("token") token: String
    ): Observable<HttpResult<Unit>>



    /**
     * Update Username
     *
     * @param username New username
     * @param token Token
     */
    @POST("/appapi/index.php?module=renameuser")
    @FormUrlEncoded
    fun updateUsername(
        @Field("newusername") username: String,
        @Header("token") token: String
    ): Observable<HttpResult<Unit>>

    /**
     * Login via Xiaomi Account
     *
     * @param uid MiId
     * @param authToken MiAuthToken
     */
    @POST("/appapi/milogin.php")
    @FormUrlEncoded
    fun loginViaXiaomi(
        @Field("miuid") uid: String,
        @Field("access_token") authToken: String
    ): Observable<HttpResult<UserInfo>>

    /**
     * Search
     *
     * @param order OrderBy
     * @param key SearchKey
     * @param page Page
     * @param pageSize Page size
     * @param token Token
     */
    @GET("/appapi/index.php?module=search")
    fun searchViaApi(
        @Query("orderby") order: String?, @Query("srchtxt") key: String?,
        @Query("page") page: Int, @Query("pagesize") pageSize: Int,
        @Header("token") token: String
    ): Observable<HttpResult<ThreadListHolder>>


    /**
     * Publish a topic
     *
     * @param subject subject or title
     * @param fid forum id
     * @param message message
     * @param token Token
     */
    @POST("/appapi/index.php?module=post_newthread")
    @Multipart
    fun sendPostThreadContent(
        @Part("subject") subject: RequestBody,
        @Part("fid") fid: Int,
        @Part("message") message: RequestBody,
        @Header("token") token: String
    ): Observable<HttpResult<PostThreadResult>>

    /**
     * Publish a topic with images
     *
     * @param subject subject or title
     * @param fid forum id
     * @param message message
     * @param img attached images
     * @param token Token
     */
    @POST("/appapi/index.php?module=post_newthread")
    @Multipart
    fun sendPostThreadContent(
        @Part("subject") subject: RequestBody,
        @Part("fid") fid: Int,
        @Part("message") message: RequestBody,
        @PartMap img: HashMap<String, RequestBody>,
        @Header("token") token: String
    ): Observable<HttpResult<PostThreadResult>>

    /**
     * Get the Detail of a Comment
     *
     * @param pid pid
     * @param page Page
     * @param pageSize Page size
     * @param token Token
     */
    @GET("/appapi/index.php?module=post_getreply3")
    fun getPostReply(
        @Query("pid") pid: Long,
        @Query("page") page: Int,
        @Query("pagesize") pageSize: Int,
        @Header("token") token: String
    ): Observable<HttpResult<CommentDetail>>

    /**
     * Report a thread or post
     *
     * @param uid uid
     * @param tid tid
     * @param pid pid
     * @param message reason
     * @param token Token
     */
    @GET("/appapi/index.php?module=report")
    fun report(
        @Query("uid") uid: Long,
        @Query("tid") tid: Long,
        @Query("pid") pid: Long,
        @Query("message") message: String,
        @Header("token") token: String
    ): Observable<HttpResult<Any>>


    /**
     * Latest app version
     *
     * @param token token
     */
    @GET("/appapi/index.php?module=latest_version")
    fun getAppInfo(
        @Header("token") token: String
    ): Observable<HttpResult<AppInfo>>
}
