/*
 * Declares the forum data operations a caller can request: boards, thread lists, user profiles,
 * direct messages, search and login. Most methods return an RxJava Observable, so results arrive
 * asynchronously once subscribed, and server writes wrap their outcome in HttpResult<Unit>. Paged
 * calls share a page and pageSize pair. logout and the three search-history mutators return
 * nothing, so changes are read back through loadSearchHistory.
 */
package com.mivarex.forum.data.source

import android.accounts.Account
import android.app.Activity
import android.content.Context

import com.mivarex.forum.data.AdminNoticeHolder
import com.mivarex.forum.data.CategoryHolder
import com.mivarex.forum.data.DirectConversationHolder
import com.mivarex.forum.data.DirectConversationListHolder
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.InfoThreadHolder
import com.mivarex.forum.data.RelatedForumList
import com.mivarex.forum.data.SearchKeyword
import com.mivarex.forum.data.ThreadListHolder
import com.mivarex.forum.data.UserInfo

import io.reactivex.Observable

import java.io.File

import kotlin.Unit

interface BSForumDataSource {

    fun getBoards(): Observable<List<CategoryHolder>>

    fun getInfoThreads(page: Int, pageSize: Int): Observable<InfoThreadHolder>

    fun getThreadsOfUser(page: Int, pageSize: Int, uid: Long): Observable<ThreadListHolder>

    fun getLikedThreadsOfUser(page: Int, pageSize: Int, uid: Long): Observable<ThreadListHolder>

    fun getRepliedCommentedThreadsOfUser(
        page: Int,
        pageSize: Int,
        uid: Long
    ): Observable<ThreadListHolder>

    /**
     * Get the account of xiaomi
     */
    fun getAndroidXiaomiAccount(context: Context): Account?

    fun loginViaXiaomi(activity: Activity): Observable<UserInfo>

    /**
     * Both Xiaomi login calls need an Activity rather than a plain Context and emit the resulting
     * UserInfo.
     */
    fun loginViaSysXiaomi(activity: Activity): Observable<UserInfo>

    /**
     * Get the cached user auth info
     */
    fun getUserAuthInfoCache(): Observable<UserInfo>

    fun logout()

    fun getUserInfo(uid: Long): Observable<UserInfo>

    fun fetchDirectConversationList(page: Int, pageSize: Int): Observable<DirectConversationListHolder>

    fun fetchAdminNoticeList(page: Int, pageSize: Int): Observable<AdminNoticeHolder>

    /**
     * Takes uid before the paging pair, the reverse of the per-user thread queries, so positional
     * arguments must follow this order.
     */
    fun fetchConversationDetail(uid: Long, page: Int, pageSize: Int): Observable<DirectConversationHolder>

    fun queryRelatedForums(key: String): Observable<RelatedForumList>

    fun sendDirectMessage(touid: Long, message: String): Observable<HttpResult<Unit>>

    fun loadSearchHistory(): Observable<List<SearchKeyword>>

    fun addSearchKeyword(keyword: String)

    fun removeSearchKeyword(keyword: String)

    fun clearSearchHistory()

    /**
     * order may be null while key is required, and unlike the per-user queries the thread list
     * comes wrapped in HttpResult.
     */
    fun search(order: String?, page: Int, pageSize: Int, key: String): Observable<HttpResult<ThreadListHolder>>

    /**
     * tid and pid are Int, whereas uid parameters elsewhere in this interface are Long.
     */
    fun likePost(tid: Int, pid: Int): Observable<HttpResult<Unit>>

    fun unlikePost(tid: Int, pid: Int): Observable<HttpResult<Unit>>

    /**
     * Every profile argument is nullable, so a caller may pass null for any of them.
     */
    fun updateUserProfile(
        gender: String?,
        mobile: String?,
        birthday: String?,
        address: String?,
        wechat: String?,
        bio: String?
    ): Observable<HttpResult<Unit>>

    fun updateUsername(username: String): Observable<HttpResult<Unit>>

    fun updateAvatar(avatar: File): Observable<HttpResult<Unit>>
}
