/*
 * Shows one forum thread. It reads the thread id from a deep link or an intent extra, tries to
 * bind a helper service, then builds a multi-type RecyclerView list and pages through the thread
 * detail from the repository. The first page fills the list with the thread header, body
 * paragraphs, an optional poll and the first comments; later pages only append comments. `page`
 * moves forward after every successful load, so load-more asks for the next page. Like, favorite,
 * hide, vote and reply actions call the repository on an IO thread, then patch the shared `items`
 * list, `mThreadDetail` and the toolbar views on the main thread. EventBus events add new replies
 * to the list in place, reload after login changes and restore a saved reply draft.
 */
package com.mivarex.forum.detail

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.MainActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.common.FooterBinder
import com.mivarex.forum.data.BugReportContent
import com.mivarex.forum.data.Empty
import com.mivarex.forum.data.Footer
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.ImageContent
import com.mivarex.forum.data.Poll
import com.mivarex.forum.data.PostHeader
import com.mivarex.forum.data.PostHide
import com.mivarex.forum.data.QuoteContent
import com.mivarex.forum.data.SharkCodeContent
import com.mivarex.forum.data.TextContent
import com.mivarex.forum.data.ThreadAuthor
import com.mivarex.forum.data.ThreadDetail
import com.mivarex.forum.data.ThreadHeader
import com.mivarex.forum.data.ThreadPost
import com.mivarex.forum.data.UserInfo
import com.mivarex.forum.data.VideoContent
import com.mivarex.forum.data.YoukuVideoContent
import com.mivarex.forum.events.LoginLogoutEvent
import com.mivarex.forum.events.NoticeOfCommentsEvent
import com.mivarex.forum.events.ProfileChangeEvent
import com.mivarex.forum.events.ThreadResponseEvent
import com.mivarex.forum.glide.userIconImage
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.mzelzoghbi.zgallery.ZGallery
import com.mzelzoghbi.zgallery.entities.ZColor
import com.test.testpermissions.OperationPermissionDialog

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.URI
import java.net.URISyntaxException

import kotlinx.android.synthetic.main.activity_thread_detail.*

import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAsserts

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ThreadDetailActivity : BaseActivity() {


    companion object {
        const val TAG = "ThreadDetailActivity"
        /**
         * Used both as the intent extra key and as the query parameter name of the deep link read
         * in onCreate.
         */
        const val TOPIC_TID = "topic_tid"
    }

    /**
     * Index into orderStrList that is sent as the sort key; the default 1 selects "heats".
     * PostHeaderBinder reports a new index through onOrderChanged, and any value outside 0..2
     * would make the array lookup in getDetail throw.
     */
    private var order = 1
    /**
     * True only between onServiceConnected and a disconnect or unbind; unbindGamerStudioService
     * checks it so unbindService is called only while a binding exists.
     */
    private var mBound = false
    /**
     * Set on the path where no matching helper service is installed and the list is built without
     * binding.
     */
    private var mGamerStudioVersionLow = false
    /**
     * Messenger for the bound service, handed to SharkCodeContentViewBinder when initList
     * registers binders; it is null when the service was not found.
     */
    private var mGamerStudioService: Messenger? = null
    /**
     * Stays false until the first detail response arrives, which keeps the favorite menu item
     * disabled while there is no thread to favorite.
     */
    private var mCanFavorite = false
    var operationPermissionDialog: OperationPermissionDialog? = null

    /**
     * Thread id from the launching intent, later overwritten with the id returned in the main
     * body. A deep link that fails to parse sets -1, and an intent without the extra leaves 0.
     */
    var tid = 0L
    /**
     * Post id of the main body. It is 0 until the first response arrives, which makes toggleLike
     * refuse to act.
     */
    private var pid = 0L
    /**
     * Whether the current user has liked the main post. It is taken from the server on each load
     * and flipped after a confirmed like or unlike.
     */
    private var likeThread = false
    /**
     * Next page number to request. forceRefresh resets it to 1 and onDetailReceived increments it
     * after every successful response, so after the first page it holds 2.
     */
    private var page = 1
    /**
     * Set once a page returns no comments. It stops the load-more listener from requesting more
     * and is cleared only by a refresh that empties a non-empty list.
     */
    var mLastPage = false
    /**
     * Detail from the most recent first-page load. Menus, sharing, images, reply callbacks and
     * reply events read it, and they return early while it is null.
     */
    var mThreadDetail: ThreadDetail? = null

    /**
     * Sort keys sent to getTopicDetail, indexed by order.
     */
    private val orderStrList = arrayOf("storeys", "heats", "dateline")
    /**
     * Becomes true after the first page renders, and it enables the share menu item.
     */
    private var dataInited = false
    /**
     * Running sum of vertical scroll deltas, used as the list's scroll offset when choosing the
     * toolbar title.
     */
    var mScrolledY = 0

    /**
     * Bind to GamerStudio service for sharkcode rendering
     */
    private fun bindGamerStudioService() {
        Log.i(TAG, "bindGamerStudioService")
        val intent = Intent("com.mivarex.gamedock.GameDockApiService")
        intent.setPackage("com.mivarex.gamedock")
        // Resolves the intent first so the activity can tell whether the helper package offers the
        // service; bindService is attempted only when it does.
        val queryIntentServices = packageManager.queryIntentServices(intent, 0)
        val hasService = queryIntentServices.size > 0
        Log.i(TAG, "service: $hasService")
        if (hasService) {
            // With the service present, list setup and the first load wait for
            // mConnection.onServiceConnected.
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        } else {
            // Without the service, setup runs at once here. Either way initList runs before
            // getDetail, which the lateinit items and adapter require.
            mGamerStudioVersionLow = true
            initList()
            getDetail(page, false)
        }
    }

    /**
     * Reloads from page 1. With forceRefresh true (the default), getDetail shows the loading view
     * and onDetailReceived treats the result as a refresh, clearing the existing items first.
     */
    private fun forceRefresh(reloadBody: Boolean, forceRefresh: Boolean = true) {
        page = 1
        getDetail(page, reloadBody, forceRefresh)
    }

    private fun getUrlWithoutParameters(url: String): String {
        val uri = URI(url)
        return URI(
                uri.scheme,
                uri.authority,
                uri.path,
                null, // Ignore the query part of the input url
                uri.fragment).toString() // Force the constructor to add separator
    }

    /**
     * Callback + toggle the ResponseBar region
     * @param post
     * @param reply
     */
    private fun handleCallback(post: ThreadPost, reply: ThreadPost?) {
        // Stops when the user must log in first or when the detail has not loaded yet.
        if (!Util.gotoLoginOrContinue(this, Util.COMMENT_ACTION)) return
        if (mThreadDetail == null) return
        // Only threads with closed == 0 accept replies; any other value shows the closed toast.
        if (mThreadDetail!!.thread.closed == 0) {
            // With no reply, the response targets the post itself; otherwise it targets the reply.
            // For example, a reply by "ann" with pid 42 gives the hint "@ann:" and rpid 42.
            if (reply == null) {
                val hint = "@${post.author}:"
                showThreadResponseBar(false, tid, post.pid, hint)
            } else {
                val hint = "@${reply.author}:"
                showThreadResponseBar(false, tid, reply.pid, hint)
            }
        } else {
            ToastUtils.showShort(R.string.thread_closed)
        }
    }

    /**
     * Initialize the post recyclerview list
     */
    private fun initList() {
        // Initialize refresh & pagination
        detailPostList.layoutManager = LinearLayoutManager(applicationContext)
        // Pull-to-refresh is off, and reloads go through forceRefresh instead; the layout drives
        // only load-more.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener { refreshLayout ->
            Log.d(TAG, "onLoadMore-$page-$mLastPage")
            // page already points at the next page, because onDetailReceived increments it after
            // each load.
            if (!mLastPage) getDetail(page, false)
        }

        detailPostList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The offset is built up from deltas rather than read from the list, so it follows
                // scrolling in both directions.
                mScrolledY += dy
                onVerticalScrolled(mScrolledY)
            }
        })
        postActionFL.setOnClickListener {
            if (!Util.gotoLoginOrContinue(this, Util.COMMENT_ACTION)) return@setOnClickListener
            if (mThreadDetail == null) return@setOnClickListener
            if (mThreadDetail!!.thread.closed == 0) {
                // A top-level comment passes no rpid and is the only reply path here that allows
                // uploading images.
                showThreadResponseBar(true, tid, null, getString(R.string.input_response_hint))
            } else {
                ToastUtils.showShort(R.string.thread_closed)
            }
        }

        // toggleLike disables this view while a request is pending, so further taps are ignored
        // until a response handler enables it again.
        likeAnimView.setOnClickListener {
            toggleLike()
        }
        repliesTV.setOnClickListener {
            scrollToComments()
        }

        // Add the multi type adapter
        items = Items()
        // Note: Adapter should be constructed before ItemViewBinders

        adapter = ThreadDetailAdapter(items)
        // Register content items
        adapter.register(ThreadHeader::class.java, ThreadHeaderViewBinder())
        adapter.register(ThreadAuthor::class.java, ThreadAuthorViewBinder())
        adapter.register(QuoteContent::class.java, QuoteContentViewBinder())
        // The binder receives the messenger as it stands at this moment, which is null when no
        // service was bound.
        adapter.register(SharkCodeContent::class.java, SharkCodeContentViewBinder(mGamerStudioService))
        adapter.register(BugReportContent::class.java, BugReportContentViewBinder())
        adapter.register(TextContent::class.java, TextContentViewBinder(
                onUrlClicked = { url: String ->
                    App.navigator.handleUrlRoute(applicationContext, url)
                }
        ))
        adapter.register(ImageContent::class.java, ImageContentViewBinder(
                listener = { image: String -> onImageClicked(image) }))
        adapter.register(VideoContent::class.java, VideoContentViewBinder())
        adapter.register(YoukuVideoContent::class.java, YoukuVideoContentViewBinder())
        // A poll vote goes through submitVote, which reloads the thread when the vote succeeds.
        adapter.register(Poll::class.java, PollContentViewBinder(this) { votes -> submitVote(votes) })

        // Register post list items
        adapter.register(PostHeader::class.java, PostHeaderBinder(listener = { order -> onOrderChanged(order) }))
        adapter.register(Footer::class.java, FooterBinder())
        adapter.register(Empty::class.java, PostEmptyBinder())
        // Each ThreadPost is bound by one of two binders. The class linker below chooses by
        // replies: a non-empty list selects RepliedPostBinder, and anything else, including null,
        // selects BasicPostBinder.
        adapter.register(ThreadPost::class.java)
                .to(
                        BasicPostBinder(this,
                                listener = { v, post -> handleCallback(post, null) },
                                onPostClicked = { id ->
                                    if (mThreadDetail != null) {
                                        // Opens the clicked post's detail and passes the main body
                                        // pid along with the clicked id.
                                        App.navigator.gotoPostDetails(applicationContext,
                                                id,
                                                mThreadDetail!!.mainbody.pid)
                                    }
                                },
                                onUrlClicked = { url: String ->
                                    App.navigator.handleUrlRoute(applicationContext, url)
                                }),
                        RepliedPostBinder(this,
                                listener = { post, reply -> handleCallback(post, reply) },
                                onPostClicked = { id ->
                                    if (mThreadDetail != null) {
                                        App.navigator.gotoPostDetails(applicationContext,
                                                id,
                                                mThreadDetail!!.mainbody.pid)
                                    }
                                },
                                onUrlClicked = { url: String ->
                                    App.navigator.handleUrlRoute(applicationContext, url)
                                })
                )
                .withClassLinker { post ->
                    post.replies?.run {
                        // If valid replies exist
                        if (!isEmpty()) {
                            return@withClassLinker RepliedPostBinder::class.java
                        }
                    }
                    BasicPostBinder::class.java
                }

        detailPostList.adapter = adapter
        // Checks that the adapter set on the list is the same one the binders were registered on.
        MultiTypeAsserts.assertHasTheSameAdapter(detailPostList, adapter)
    }

    /**
     * Returns true when any of up to 10 running tasks has the resolved component of the given
     * activity as its root. The toolbar and back-key handlers use the result to decide whether the
     * main activity must be started before this one finishes.
     */
    private fun isExistMainActivity(activity: Class<*>): Boolean {
        //获取要启动的那个Activity意图
        val intent = Intent(this, activity)

        //获取要启动的Activity的ComponentName
        val resolveActivity = intent.resolveActivity(packageManager)

        if (resolveActivity != null) {
            //通过系统服务获取任务栈管理者
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            //获取最多10个正在运行的任务栈
            val runningTasks = am.getRunningTasks(10)
            for (taskInfo in runningTasks) {
                //判断任务栈的根Activity是否为要启动的Activity
                if (taskInfo.baseActivity == resolveActivity) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 点赞贴
     */
    @SuppressLint("CheckResult")
    private fun likeThisThread() {
        Log.i(TAG, "like post $tid-$pid")
        likeAnimView.isEnabled = false
        // Both handlers run on the main thread. Success goes to onLikeResp with like = 1, while a
        // network error re-enables the view and leaves likeThread unchanged.
        App.forumRepository.likePost(tid, pid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { resp -> onLikeResp(resp, 1) },
                        { err ->
                            Log.e(TAG, err.message)
                            setLikeAnimViewClickable(true)
                            ToastUtils.showShort(R.string.hint_network_err)
                        })
    }

    /**
     * Handle load error
     */
    private fun loadError(isDeleteContent: Boolean) {

        // getDetail passes true for the E00404 response: this shows the deleted-thread layout,
        // hides the action bar and disables load-more, with no retry. false prepares the generic
        // error layout with a retry that reloads page 1; onCreate calls it up front so later
        // loading.showError() calls find this view already configured.
        if (isDeleteContent) {
            loading.setError(R.layout.layout_delete_error)
            loading.setErrorText(getString(R.string.load_delete_title))
            loading.setTextColor(getColor(R.color.title_text))
            actionBarLL.visibility = View.GONE
            refreshLayout.setEnableLoadMore(false)
        } else {
            loading.setError(R.layout.layout_loading_error)
            loading.setErrorText(getString(R.string.load_error))
            loading.setTextColor(getColor(R.color.title_text))
            loading.setRetryText(getString(R.string.load_refresh))
            loading.setRetryListener {
                forceRefresh(false)
            }
            val drawableBg = resources.getDrawable(R.drawable.bg_load_error)
            loading.setButtonBackground(drawableBg)
        }
    }

    /**
     * Shows a toast only when login returned a user; a null result does nothing.
     */
    fun loginCompleted(data: UserInfo?) {
        if (data != null) {
            ToastUtils.showShort(R.string.logged_in)
        }
    }

    /**
     * Render the result for the thread detail
     * @param isRefresh
     */
    private fun onDetailReceived(threadDetail: HttpResult<ThreadDetail>, page: Int, reloadBody: Boolean, isRefresh: Boolean) {
        Log.d(TAG, "onDetailReceived: page-$page, refresh-$isRefresh")
        loading.showContent()

        // The member page moves forward on every response. The page parameter, by contrast, names
        // the page that was requested and decides the branch below.
        this.page++

        if (threadDetail.data.thread.replies > 0) {
            repliesTV.text = threadDetail.data.thread.replies.toString()
        } else {
            repliesTV.text = ""
        }

        if (threadDetail.data.mainbody.praise_num > 0) {
            likeTV.text = threadDetail.data.mainbody.praise_num.toString()
        } else {
            likeTV.text = ""
        }

        // praised is parsed as an integer: "1" means liked, any other number means not liked, and
        // text that is not a number also counts as not liked.
        val isLiked = try {
            threadDetail.data.mainbody.praised.toInt() == 1
        } catch (e: NumberFormatException) {
            false
        }

        likeThread = isLiked

        // Ids are taken from the response, so later like, report and reply calls use the server's
        // values.
        this.tid = threadDetail.data.mainbody.tid
        this.pid = threadDetail.data.mainbody.pid

        val likeLikeThreadTextColor: Int = if (likeThread) {
            R.color.colorPrimary
        } else {
            R.color.body_text
        }

        // Only the liked state sets the animation progress here; when the post is not liked, the
        // view keeps whatever progress it already has.
        if (likeThread) {
            likeAnimView.progress = 1.0F
        }
        likeTV.setTextColor(getColor(likeLikeThreadTextColor))

        var needNotifyList = false

        // A refresh replaces the list: old items are dropped, the last-page flag is reset and the
        // adapter is marked for notification.
        if (isRefresh) {
            if (items.size > 0) {
                this.items.clear()
                mLastPage = false
                needNotifyList = true
            }
        }

        // Only the first page carries the thread body. This branch stores the detail, shows the
        // author title, refreshes the menu and puts ThreadHeader at index 0, which getPostHide
        // later replaces in place.
        if (page == 1) {
            Log.d(TAG, "load first page")
            mThreadDetail = threadDetail.data
            renderAuthorTitle(threadDetail.data)
            // Post detail ready
            dataInited = true
            // refresh options menu after detail get
            invalidateOptionsMenu()

            // build the detail content item
            val thread = threadDetail.data.thread
            this.items.add(ThreadHeader(thread.subject,
                    thread.avatar,
                    thread.author,
                    thread.authorid,
                    thread.groupname,
                    thread.isadmingroup,
                    thread.dateline,
                    thread.postfrom,
                    thread.views,
                    thread.hide))
            adapter.tid = thread.tid.toString()
            // content
            threadDetail.data.mainbody.content?.run {
                forEach { paragraph ->
                    val align = paragraph.align ?: "left"
                    // Paragraphs without a type are skipped, a missing align defaults to "left",
                    // and unknown types add nothing, so each item added has a registered binder.
                    paragraph.type?.let {
                        when (it) {
                            "img" -> items.add(ImageContent(align, paragraph.value))
                            "text" -> items.add(TextContent(align, paragraph.value))

                            "sharkcode" -> items.add(SharkCodeContent(align, paragraph.value))
                            "quote" -> items.add(QuoteContent(align, paragraph.value))
                            "video" -> items.add(VideoContent(align, paragraph.value))
                            "youku-video" -> items.add(YoukuVideoContent(align, paragraph.value))
                            "bug" -> items.add(BugReportContent(align, paragraph.value))
                            else -> {
                            }
                        }
                    }
                }
            }

            // The poll is added only when special is 1 and a poll object is present.
            if (thread.special == 1 && thread.special_poll != null) {
                items.add(thread.special_poll)
            }
            // PostHeader is added in both branches, so scrollToComments has a target. With no
            // comments the first page is also the last, and an Empty item shows a hint that
            // depends on whether the thread is closed.
            if (threadDetail.data.postlist.isNotEmpty()) {
                items.add(PostHeader(this.order))
                items.addAll(threadDetail.data.postlist)
            } else {
                mLastPage = true
                items.add(PostHeader(this.order))
                val emptyHint: String = if (threadDetail.data.thread.closed == 1) {
                    getString(R.string.empty_comment_closed)
                } else {
                    getString(R.string.hint_post_empty)
                }
                items.add(Empty(emptyHint))
            }
            if (!items.isEmpty()) {
                MultiTypeAsserts.assertAllRegistered(adapter, items)
            }
            needNotifyList = true

        } else {
            Log.d(TAG, "onLoadMore completed")
            // Later pages only append comments. An empty page marks the end without notifying the
            // adapter.
            if (threadDetail.data.postlist.isEmpty()) {
                mLastPage = true
            } else {
                items.addAll(threadDetail.data.postlist)
                needNotifyList = true
            }
        }
        if (needNotifyList) {
            if (!items.isEmpty()) MultiTypeAsserts.assertAllRegistered(adapter, items)
            adapter.notifyDataSetChanged()
        }
        // After any successful response the favorite item may be enabled; the next menu
        // preparation reads this flag.
        mCanFavorite = true
        closeOptionsMenu()

        // closed == 1 swaps the comment prompt for the closed label.
        if (threadDetail.data.thread.closed == 1) {
            closedThreadTV.visibility = View.VISIBLE
            postCommentTV.visibility = View.GONE
            loading.setEmptyText(getString(R.string.empty_comment_closed))
        } else {
            closedThreadTV.visibility = View.GONE
            postCommentTV.visibility = View.VISIBLE
        }


        // A refresh ends the refresh state and sets the no-more flag explicitly, while a load-more
        // ends with either no-more-data or plain success.
        if (isRefresh) {
            refreshLayout.finishRefresh(true)
            if (mLastPage) {
                refreshLayout.setNoMoreData(true)
            } else {
                refreshLayout.setNoMoreData(false)
            }
        } else {
            if (mLastPage) {
                refreshLayout.finishLoadMoreWithNoMoreData()
            } else {
                refreshLayout.finishLoadMore(true)
            }
        }
    }

    /**
     * Called when an image is clicked
     */
    private fun onImageClicked(image: String) {
        // An unparseable URL leaves the path empty, which matches no entry of the image list.
        var relativePath = ""
        try {
            relativePath = getUrlWithoutParameters(image)
        } catch (err: URISyntaxException) {

        }
        mThreadDetail?.run {
            // indexOf returns -1 when the clicked image is not in the main body's list, and the
            // gallery then opens at position 0.
            val selectedImg = mThreadDetail!!.mainbody.imagelist.indexOf(relativePath)
            val adjPosition = if (selectedImg < 0) 0 else selectedImg
            val imagelist = mThreadDetail!!.mainbody.imagelist
            // The image list is cast to ArrayList for the gallery, which shows the whole main body
            // image list starting at the selected position.
            ZGallery.with(this@ThreadDetailActivity, imagelist as ArrayList<String>)     // Activity
                    .setToolbarTitleColor(ZColor.WHITE)             // Toolbar title color
                    .setGalleryBackgroundColor(ZColor.BLACK)        // Gallery background color
                    .setToolbarColorResId(R.color.z_gallery_toolbar)
                    .setSelectedImgPosition(adjPosition)
                    .setTitle("")                                   // Toolbar title
                    .show()

        }
    }

    /**
     * Handle the like or unlike resp, do animation and text changes
     *
     * @param data
     * @param like
     */
    private fun onLikeResp(data: HttpResult<Unit>?, like: Int) {
        // A null result only re-enables the view.
        if (data == null) {
            setLikeAnimViewClickable(true)
            Log.i(TAG, "data is null")
            return
        }
        // E00000 is treated as success; any other errornum shows the server's message.
        if (data.errornum == "E00000") {
            // like success
            var likeNum = try {
                // The current count is read back from the label, where blank means 0. For example,
                // "5" becomes 4 after an unlike, and "1" becomes 0, which is shown as blank.
                if (TextUtils.isEmpty(likeTV.text)) 0 else Integer.parseInt(likeTV.text.toString())
            } catch (e: Exception) {
                0
            }
            when (like) {
                0 -> {
                    // unlike
                    likeAnimView.progress = 0.0F
                    likeNum -= 1
                    if (likeNum > 0) {
                        likeTV!!.text = likeNum.toString()
                    } else {
                        likeTV!!.text = ""
                    }
                    likeTV.setTextColor(getColor(R.color.body_text))
                    setLikeAnimViewClickable(true)
                }
                1 -> {
                    // On a like, updating the count, changing the colour and re-enabling the view
                    // all wait for the animation to end. The listener removes itself first, so a
                    // later playAnimation does not increment again.
                    likeAnimView.addAnimatorListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            likeAnimView.removeAnimatorListener(this)
                            likeNum += 1
                            likeTV!!.text = likeNum.toString()
                            likeTV.setTextColor(getColor(R.color.colorPrimary))
                            setLikeAnimViewClickable(true)
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationStart(animation: Animator?) {
                        }
                    })
                    likeAnimView.playAnimation()
                }
                else -> {
                    // ignore
                    setLikeAnimViewClickable(true)
                }
            }
            // The state flips as soon as the server confirms, before the like animation has
            // finished.
            likeThread = like == 1
        } else {
            // like error
            Log.e(TAG, "like error: ${data.errormsg}")
            setLikeAnimViewClickable(true)
            ToastUtils.showShort(data.errormsg)
        }
    }

    /**
     * Called when switch order filter
     * @param order
     */
    private fun onOrderChanged(order: Int) {
        Log.d(TAG, "order changed: $order")
        // Stores the new sort index, then reloads from page 1 so the comment list is rebuilt in
        // that order.
        this@ThreadDetailActivity.order = order
        forceRefresh(false)
    }

    /**
     * Called when scrolled vertically, either show or hide the appbar title
     * @param distance
     */
    private fun onVerticalScrolled(distance: Int) {
        // Past 70 dp of scroll the toolbar shows the author; for example, at a density of 3 the
        // threshold is 210 px.
        if (distance > ConvertUtils.dp2px(70.0f)) {
            showAuthorTitle()
        } else {
            showThreadTitle()
        }
    }

    /**
     * render the post author title
     */
    private fun renderAuthorTitle(detail: ThreadDetail) {
        authorTV.text = detail.thread.author
        avatarIV.userIconImage(detail.thread.avatar)
        // Tapping the author area opens that author's profile by authorid.
        authorInfoTitle.setOnClickListener {
            App.navigator.gotoUserDetail(applicationContext, detail.thread.authorid)
        }
    }

    /**
     * Finds the first PostHeader and scrolls it to the top. A header at index 0 is ignored, but
     * after a first-page load index 0 holds ThreadHeader, so the comments header always sits
     * later.
     */
    private fun scrollToComments() {
        if (items.size > 0) {
            var pos = -1
            for ((i, item) in items.withIndex()) {
                if (item is PostHeader) {
                    pos = i; break
                }
            }
            if (pos > 0) {
                (detailPostList.layoutManager as LinearLayoutManager)
                        .scrollToPositionWithOffset(pos, 0)
            }
        }
    }

    private fun setLikeAnimViewClickable(enable: Boolean) {
        likeAnimView.isEnabled = enable
    }

    /**
     * Returns false when the detail is missing or the share URL is empty. The summary falls back
     * to a string resource, and the preview image falls back to the first body image, or null when
     * there are none.
     */
    private fun shareThread(): Boolean {
        val detail = mThreadDetail
        if (detail != null) {
            val url = detail.thread.shareurl
            if (TextUtils.isEmpty(url)) {
                Log.e(TAG, "share url blank")
                return false
            }
            val subject = detail.thread.subject
            val summary = detail.thread.summary ?: getString(R.string.bbs_home_url)
            val previewImg = if (detail.mainbody.imagelist.isNotEmpty()) {
                detail.mainbody.imagelist.first()
            } else {
                null
            }
            App.navigator.shareUrl(applicationContext, url!!, subject, summary, previewImg)
            return true
        }
        return false
    }

    private fun showAuthorTitle() {
        authorInfoTitle.visibility = View.VISIBLE
        toolbarTitle.visibility = View.GONE
    }

    /**
     * Opens the reply bar through the navigator with this activity's tid; a null rpid marks a
     * reply to the thread itself.
     */
    fun showThreadResponseBar(canUploadImages: Boolean, tid: Long, rpid: Long?, hint: String) {
        App.navigator.showThreadResponseBar(
                this,
                canUploadImages,
                this.tid,
                rpid,
                hint)
    }

    private fun showThreadTitle() {
        toolbarTitle.text = getString(R.string.thread_title_default)
        toolbarTitle.visibility = View.VISIBLE
        authorInfoTitle.visibility = View.GONE
    }

    /**
     * votes is passed to the repository as given. On E00000 the thread reloads from page 1 with
     * the loading view, so the poll is rebuilt from fresh data, and a ProfileChangeEvent is
     * posted; any other errornum shows the server's message.
     */
    @SuppressLint("CheckResult")
    private fun submitVote(votes: String) {
        App.forumRepository.sendVote(tid, votes)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ resp ->
                    if (resp.errornum == "E00000") {
                        forceRefresh(true)
                        EventBus.getDefault().post(ProfileChangeEvent())

                        Toast.makeText(this@ThreadDetailActivity, R.string.poll_submit_ok, Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@ThreadDetailActivity, resp.errormsg, Toast.LENGTH_LONG).show()
                    }
                }, { error ->
                    Log.e(TAG, error.message)
                    ToastUtils.showShort(R.string.hint_network_err)
                })
    }

    /**
     * Toggle the favorite of specific thread
     * @param item
     */
    @SuppressLint("CheckResult")
    private fun toggleFavorite(item: MenuItem?): Boolean {
        // ignore if item disabled
        if (item != null && !item.isEnabled) return false

        // Without a loaded detail nothing happens, and false is returned.
        val data = mThreadDetail ?: return false
        // isfavorited == 0 means the thread is not yet favorited. The menu item is disabled during
        // the request, and doFinally re-enables it after either success or error.
        if (data.thread.isfavorited == 0) {
            item?.isEnabled = false
            App.forumRepository.addFavorite(tid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).doFinally {
                        item?.isEnabled = true
                    }
                    .subscribe({
                        // The favid from the add response is kept on the thread, because
                        // deleteFavorite needs it later.
                        data.thread.favid = it.data.favid
                        data.thread.isfavorited = 1
                        updateFavoriteMenuTitle(item)
                        ToastUtils.showShort(R.string.favored)
                    }, { error ->
                        ToastUtils.showShort(R.string.favored_fail)
                    })
        } else {
            // unfavorite
            item?.isEnabled = false
            App.forumRepository.deleteFavorite(tid, data.thread.favid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).doFinally {
                        item?.isEnabled = true
                    }
                    .subscribe({
                        // Both branches update the cached thread in place, so
                        // updateFavoriteMenuTitle and the next toggle see the new state.
                        data.thread.isfavorited = 0
                        updateFavoriteMenuTitle(item)
                        ToastUtils.showShort(R.string.unfavored)
                    }, { error ->
                        ToastUtils.showShort(R.string.unfavored_fail)
                    })
        }
        // Returns true as soon as a request has started, before it completes.
        return true
    }

    private fun toggleLike() {
        if (!Util.gotoLoginOrContinue(this, Util.COMMENT_ACTION)) return
        // Both ids must be positive, which holds only after a detail response; before that, the
        // tap is logged and ignored. The view is disabled here and re-enabled by onLikeResp or by
        // the error handlers.
        if (tid > 0 && pid > 0) {
            setLikeAnimViewClickable(false)
            if (likeThread) {
                // unlike this thread
                unlikeThisThread()
                return
            } else {
                // like this thread
                likeThisThread()
                return
            }
        } else {
            Log.e(TAG, "invalid like ids $tid-$pid")
            return
        }
    }

    /**
     * Unbinds only while a binding exists, so calling it when the service was never bound only
     * logs.
     */
    private fun unbindGamerStudioService() {
        Log.i(TAG, "unbindGamerStudioService")
        if (mBound) {
            unbindService(mConnection)
            mBound = false
        }
    }

    /**
     * 取消点赞贴
     */
    @SuppressLint("CheckResult")
    private fun unlikeThisThread() {
        Log.i(TAG, "unlike post $tid-$pid")
        likeAnimView.isEnabled = false
        // Mirrors likeThisThread with like = 0, so onLikeResp resets the animation and decrements
        // the count.
        App.forumRepository.unlikePost(tid, pid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { resp -> onLikeResp(resp, 0) },
                        { err ->
                            Log.e(TAG, err.message)
                            setLikeAnimViewClickable(true)
                            ToastUtils.showShort(R.string.hint_network_err)
                        })
    }

    /**
     * The item stays disabled until mCanFavorite is set. After that, the title follows
     * isfavorited, where 1 selects the remove-favorite title.
     */
    fun updateFavoriteMenuTitle(item: MenuItem?) {
        if (!mCanFavorite) {
            item?.isEnabled = false
        } else {
            item?.isEnabled = true
            mThreadDetail?.run {
                item?.run {
                    title = getString(if (thread.isfavorited == 1) R.string.menu_delete_favor else R.string.menu_favor)
                }
            }
        }
    }

    /**
     * The item is shown only to logged-in users whose adminid is 1 to 3; for logged-in users the
     * visibility is left unchanged while the detail is null. The title is menu_hide when hide
     * parses to 0, and menu_unhide otherwise, including when hide is null.
     */
    private fun updateHideMenuTitle(item: MenuItem?) {
        if (!App.forumRepository.isLoggedIn()) {
            item?.isVisible = false
        } else {
            mThreadDetail?.run {
                if (adminid > 3 || adminid <= 0) {
                    item?.isVisible = false
                } else {
                    item?.isVisible = true

                }
            }
        }
        mThreadDetail?.run {
            item?.run {
                title = getString(if (thread.hide?.toInt() == 0) R.string.menu_hide else R.string.menu_unhide)
            }
        }
    }

    /**
     * Share is enabled only after the first page has rendered.
     */
    private fun updateShareMenuItem(item: MenuItem?) {
        item?.run { isEnabled = dataInited }
    }

    @SuppressLint("CheckResult")
    fun getDetail(page: Int, reloadBody: Boolean, isRefresh: Boolean = false) {
        Log.d(TAG, "getDetail: page-$page, refresh-$isRefresh")
        if (isRefresh) {
            loading.showLoading()
        }
        // Requests 20 comments per page, sorted by the current order key. The order is read at
        // call time, so onOrderChanged sets it before reloading.
        App.forumRepository.getTopicDetail(orderStrList[order], tid, page, 20)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ threadDetail ->
                    if (threadDetail.errornum == "E00404") {
                        loadError(true)
                        loading.showError()
                    } else {
                        onDetailReceived(threadDetail, page, reloadBody, isRefresh)
                    }
                },
                        { err ->
                            Log.e(TAG, err.message)
                            err.printStackTrace()
                            // With nothing shown yet, the full error screen with its retry
                            // appears; otherwise the existing content stays and only a toast is
                            // shown.
                            if (items.size == 0) {
                                loading.showError()
                            } else {
                                ToastUtils.showShort(R.string.hint_network_err)
                            }
                            // The refresh or load-more state is ended as failed, so the layout
                            // stops its indicator.
                            if (isRefresh) {
                                refreshLayout.finishRefresh(false)
                            } else {
                                refreshLayout.finishLoadMore(false)
                            }
                        })
    }

    @SuppressLint("CheckResult")
    fun getPostHide(item: MenuItem?): Boolean {
        // Sends 1 when hide currently parses to 0 and 0 otherwise, together with the forum and
        // thread ids from the loaded detail.
        App.forumRepository.getPostHide(mThreadDetail?.thread?.fid, mThreadDetail?.thread?.tid, if (mThreadDetail?.thread?.hide?.toInt() == 0) 1 else 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<PostHide> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(t: PostHide) {
                        // The local hide flag is set from the response's hide value, and then the
                        // menu title is recomputed from it.
                        if (t.hide == 0) {
                            mThreadDetail?.thread?.hide = "1"
                        } else {
                            mThreadDetail?.thread?.hide = "0"
                        }

                        updateHideMenuTitle(item)
                        //刷新Adapter
                        items.removeAt(0)
                        // The item at index 0 is replaced with a new ThreadHeader built from the
                        // updated thread. This relies on the first page having put the header at
                        // index 0 and on mThreadDetail being loaded.
                        items.add(0, ThreadHeader(
                                mThreadDetail!!.thread.subject,
                                mThreadDetail!!.thread.avatar,
                                mThreadDetail!!.thread.author,
                                mThreadDetail!!.thread.authorid,
                                mThreadDetail!!.thread.groupname,
                                mThreadDetail!!.thread.isadmingroup,
                                mThreadDetail!!.thread.dateline,
                                mThreadDetail!!.thread.postfrom,
                                mThreadDetail!!.thread.views,
                                mThreadDetail!!.thread.hide))

                        adapter.notifyDataSetChanged()
                        //通知用户中心刷新数据
                        EventBus.getDefault().post(ProfileChangeEvent())
                    }

                    override fun onError(e: Throwable) {
                        Util.handleError(TAG, e)
                    }

                })

        // Returns true right away; the outcome arrives later in onNext or onError.
        return true
    }

    /**
     * Only request code 666 is examined, and both results are only logged.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 666) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Log.i(TAG, "response ok")
                }
                Activity.RESULT_CANCELED -> {
                    Log.i(TAG, "req cancelled")
                }
            }
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        // Translucent window format
        window.setFormat(PixelFormat.TRANSPARENT)
        Util.setStatusbarTransparent(this)
        setContentView(R.layout.activity_thread_detail)

        setSupportActionBar(detailToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        Util.initCustomToolbarBackRes(detailToolbar)

        // The toolbar back arrow finishes the screen, first starting the main activity when no
        // running task has it as root.
        detailToolbar.setNavigationOnClickListener(View.OnClickListener {
            if(isExistMainActivity(MainActivity::class.java)){
                finish()
            }else{
                App.navigator.gotoMainActivity(this)
                finish()
            }
        })


        // Configures the generic error view before any load can fail.
        loadError(false)

        // tid
        if (intent.getDataString() != null) {
            if (intent.getDataString().contains("forum://details?")) {
                val uri = Uri.parse(intent.getDataString())
                if (uri.getQueryParameter(TOPIC_TID) != null) {
                    tid = uri.getQueryParameter(TOPIC_TID).toLongOrNull() ?: -1.toLong()
                } else {
                    tid = -1.toLong()
                }
            }
        } else {
            // Without data, the id comes from the extra and defaults to 0.
            tid = intent.getLongExtra(TOPIC_TID, 0)
        }

        // load list && detail
        bindGamerStudioService()
        // Registers for reply, login and draft events; onDestroy unregisters.
        EventBus.getDefault().register(this)

        operationPermissionDialog = OperationPermissionDialog(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater?.run {
            inflate(R.menu.menu_thread_detail, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getRefresh(event: NoticeOfCommentsEvent) {
        // Restores the saved reply draft into the comment prompt when it is non-empty.
        if (SPUtils.getInstance().getString("response_draft", "") != "") {
            postCommentTV.setText(SPUtils.getInstance().getString("response_draft"))
        }

    }

    protected override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        unbindGamerStudioService()
        // Clears the stored reply draft when the screen is destroyed.
        SPUtils.getInstance().remove("response_draft")
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        //返回后直接跳转
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled the same way as the toolbar arrow, and returning false skips the
            // default key handling.
            if(isExistMainActivity(MainActivity::class.java)){
                finish()
            }else{
                App.navigator.gotoMainActivity(this)
                finish()
            }
            return false
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginLogout(event: LoginLogoutEvent) {
        // A login change reloads page 1 with the loading view, so the detail is fetched again
        // under the new login state.
        forceRefresh(true)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        BsAutoTrackHelper.trackViewOnClick(this, item)
        return when {
            item?.itemId == R.id.menu_favor -> {
                if (!App.forumRepository.isLoggedIn()) {
                    // A logged-out user is sent to login, and the favorite toggles only if login
                    // returns a user; true is returned at once.
                    Util.navToLogin(this) { userInfo ->
                        if (userInfo != null) toggleFavorite(item)
                    }
                    return true
                } else {
                    toggleFavorite(item)
                }
            }
            // Reports the main body post of this thread, passing -1 as the first argument.
            item?.itemId == R.id.menu_report -> Util.navToReport(this, -1L, tid, pid)
            item?.itemId == R.id.menu_share -> shareThread()
            item?.itemId == R.id.menu_conceal -> getPostHide(item)
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs after invalidateOptionsMenu in onDetailReceived, so each item reflects the current
     * detail, login state and load state.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val favorItem = menu?.findItem(R.id.menu_favor)
        updateFavoriteMenuTitle(favorItem)

        val shareMenuItem = menu?.findItem(R.id.menu_share)
        updateShareMenuItem(shareMenuItem)

        val hideMenuItem = menu?.findItem(R.id.menu_conceal)
        updateHideMenuTitle(hideMenuItem)
        return super.onPrepareOptionsMenu(menu)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResponseEvent(event: ThreadResponseEvent) {
        Log.i(TAG, "on response event-${event.post.pid}-${event.post.rpid}-${event.post.replied_pid}")
        // Ignores replies that arrive before the list has any items.
        if (items.isEmpty()) return
        val detail = mThreadDetail
        detail?.run {
            val post = event.post
            // A reply whose replied_pid is the main body pid is a new top-level comment.
            if (post.replied_pid == detail.mainbody.pid) {
                // detail post
                var lastIdx = this@ThreadDetailActivity.items.size - 1
                val lastItem = this@ThreadDetailActivity.items[lastIdx]

                // The new post goes before a trailing Footer, replaces an Empty hint, or is
                // appended at the end. The list scrolls to the end in the Footer and append cases.
                when (lastItem) {
                    is Footer -> {
                        this@ThreadDetailActivity.items.add(lastIdx--, post)
                        this@ThreadDetailActivity.adapter.notifyItemInserted(this@ThreadDetailActivity.items.size - 2)
                        detailPostList.layoutManager?.scrollToPosition(this@ThreadDetailActivity.items.size - 1)
                    }
                    is Empty -> {
                        this@ThreadDetailActivity.items.remove(lastItem)
                        this@ThreadDetailActivity.items.add(post)
                        this@ThreadDetailActivity.adapter.notifyItemRangeChanged(lastIdx, 2)
                    }
                    else -> {
                        this@ThreadDetailActivity.items.add(post)
                        this@ThreadDetailActivity.adapter.notifyItemInserted(this@ThreadDetailActivity.items.size - 1)
                        detailPostList.layoutManager?.scrollToPosition(this@ThreadDetailActivity.items.size - 1)
                    }
                }
            } else {
                // Otherwise the reply is attached to the loaded comment whose pid equals rpid.
                this@ThreadDetailActivity.run {
                    items.forEachIndexed { index, o ->
                        if (o is ThreadPost) when {
                            o.pid == post.rpid -> {
                                // A new list is built from the old replies plus the post and
                                // assigned back. Because the class linker chooses the binder from
                                // replies, a comment that gains its first reply is then bound by
                                // RepliedPostBinder.
                                val newReplies = java.util.ArrayList<ThreadPost>()
                                if (o.replies != null) newReplies.addAll(o.replies!!)
                                newReplies.add(post)
                                o.replies = newReplies
                                this@ThreadDetailActivity.adapter.notifyItemChanged(index)
                                detailPostList.layoutManager?.scrollToPosition(index)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Binding completes asynchronously. The list is built and the first page requested only here,
     * after the messenger exists, so SharkCodeContentViewBinder receives it.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            mGamerStudioService = Messenger(service)
            mBound = true
            initList()
            getDetail(page, false)
            Log.i(TAG, "onServiceConnected")
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            // Clears the messenger and the bound flag, so unbindGamerStudioService skips
            // unbindService afterwards.
            mGamerStudioService = null
            mBound = false
            Log.i(TAG, "onServiceDisconnected")
        }
    }

    /**
     * Shared list behind the adapter, created in initList. onDetailReceived, getPostHide and
     * onResponseEvent change it and then notify the adapter.
     */
    private lateinit var items: Items

    /**
     * Created in initList; onDetailReceived also stores the thread id on it as a string.
     */
    private lateinit var adapter: ThreadDetailAdapter
}
