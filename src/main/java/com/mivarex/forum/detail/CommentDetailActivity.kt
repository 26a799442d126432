/*
 * Shows one forum comment with its replies, page by page, and lets the user reply to it, report
 * it, or hide and unhide it. onCreate reads the comment and thread ids from the intent, builds the
 * list in initView, registers for response events and loads page one through loadReplies. A fresh
 * load replaces the list and a load-more appends to it. The first page also stores the comment in
 * postDetail, which then drives the reply bar, the options menu and the hide toggle. Replies
 * posted from the response bar come back as ThreadResponseEvent and are appended when they belong
 * to this comment's conversation.
 */
package com.mivarex.forum.detail

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.CommentHide
import com.mivarex.forum.data.ThreadPost
import com.mivarex.forum.events.ThreadResponseEvent
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_comment_detail.*

import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import me.drakeet.multitype.MultiTypeAsserts

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray

class CommentDetailActivity : BaseActivity() {

    /**
     * The comment being shown, set from the first page's result. It stays null until that page
     * loads, so the report, hide and reply actions do nothing or stay unset before then.
     */
    private var postDetail: ThreadPost? = null

    /**
     * Id of the comment whose replies are listed. The ClassLinker compares against it, and the
     * hide request sends it.
     */
    private var pid = 0L
    /**
     * Id that a top-level comment replies to. The ClassLinker uses it to pick CommentBinder.
     */
    private var threadPid = 0L

    private lateinit var items: Items
    lateinit var adapter: MultiTypeAdapter

    /**
     * These initializers run while pid is still 0. onCreate reassigns replyId once the intent
     * extra has been read.
     */
    private var replyId = pid
    private var replyName = ""
    private var replyIdToSubmit = pid;

    val FIRST_PAGE = 1
    val DEFAULT_PAGE_SIZE = 50

    /**
     * Page that the next load-more requests. loadReplies moves it forward after each successful
     * page and resets it to FIRST_PAGE on a fresh load or on the last page.
     */
    private var mNextPage = FIRST_PAGE
    private var mLastPage = false

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_comment_detail)
        Util.setStatusbarTransparent(this)

        loading.setEmpty(R.layout.fragment_list_empty)
        loading.setEmptyImage(R.drawable.ic_no_comment)
        loading.setEmptyText(getString(R.string.no_replied_commented_message))
        loading.setError(R.layout.layout_loading_error)
        loading.setErrorText(getString(R.string.load_error))
        loading.setTextColor(resources.getColor(R.color.title_text))
        loading.setRetryText(getString(R.string.load_refresh))
        loading.setRetryListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            loading.showLoading()
            forceRefresh()
        }
        val errorDrawable = resources.getDrawable(R.drawable.bg_load_error)
        loading.setButtonBackground(errorDrawable)

        postDetailToolbar.setTitle(R.string.post_detail_title)
        postDetailToolbar.setTitleTextColor(Color.BLACK)
        setSupportActionBar(postDetailToolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Util.initCustomToolbarBackRes(postDetailToolbar)
        postDetailToolbar.setNavigationOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            finish() }

        // A missing extra leaves the id at 0.
        pid = intent.getLongExtra(PID, 0L)
        threadPid = intent.getLongExtra(THREAD_PID, 0L)
        replyId = pid

        initView()
        // Registered after initView because onResponsedEvent reads the lateinit items list.
        EventBus.getDefault().register(this)
        loadReplies(FIRST_PAGE)
    }

    private fun initView() {
        listRV.layoutManager = LinearLayoutManager(applicationContext)
        // Pull-to-refresh is off, so only the bottom load-more gesture fetches pages.
        refreshLayout.setEnableRefresh(false)

        // setup Adapter
        items = Items()
        adapter = MultiTypeAdapter(items)
        adapter.register(ThreadPost::class.java)
            .to(
                CommentBinder(this, { tid, rpid, author ->
                    requestReply(tid, rpid, author)
                }, {url ->
                    App.navigator.handleUrlRoute(applicationContext, url) }
                ),

                ReplyToCommenterBinder({
                    App.navigator.showThreadResponseBar(this, false,
                        it.tid, it.pid, "@"+it.author)
                }, {url ->
                    App.navigator.handleUrlRoute(applicationContext, url) }),

                ReplyToReplierBinder({
                    App.navigator.showThreadResponseBar(this, false,
                        it.tid, it.pid, "@"+it.author)
                }, {url ->
                    App.navigator.handleUrlRoute(applicationContext, url) })
            )

            .withClassLinker(object : ClassLinker<ThreadPost> {
                // Example with threadPid 10 and pid 55: replied_pid 10 gives CommentBinder,
                // replied_pid 55 gives ReplyToCommenterBinder, and any other value such as 77
                // gives ReplyToReplierBinder.
                override fun index(data: ThreadPost): Class<out ItemViewBinder<ThreadPost, *>> {
                    return if (data.replied_pid == threadPid){
                        CommentBinder::class.java
                    } else if (data.replied_pid == pid){
                        ReplyToCommenterBinder::class.java
                    } else {
                        ReplyToReplierBinder::class.java
                    }
                }

            })
        listRV.adapter = adapter
        MultiTypeAsserts.assertHasTheSameAdapter(listRV, adapter)

        refreshLayout.setEnableRefresh(false);
        // Passes loadmore=true so the current list is kept and the next page is appended.
        refreshLayout.setOnLoadMoreListener {
            //上拉加载下一页
            loadReplies(mNextPage, true)
        }

        postCommentIcon.isEnabled = false
        // Prefills the reply field with a saved draft, if one is stored.
        val draft = SPUtils.getInstance().getString("response_draft", "")
        if (!TextUtils.isEmpty(draft)) {
            postReplyTV.text = SpannableStringBuilder(draft)
        }
    }

    fun setMNextPage(page: Int) {
        mNextPage = page
    }

    fun getMNextPage(): Int {
        return mNextPage
    }

    fun setMLastPage(last: Boolean) {
        mLastPage = last
    }

    fun getMLastPage(): Boolean {
        return mLastPage
    }

    /**
     * Fetches one page of DEFAULT_PAGE_SIZE replies off the main thread and handles the result on
     * the main thread. The subscription is held in disposables so onDestroy can cancel it.
     */
    private fun loadReplies(page: Int, loadmore: Boolean = false) {
        loading.showContent()
        disposables.add(App.forumRepository.getPostReply(pid, page, DEFAULT_PAGE_SIZE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { detail ->
                    if (!loadmore) {
                        // A non-load-more call restarts paging and empties the list, so a refresh
                        // replaces the rows instead of duplicating them.
                        mLastPage = false
                        mNextPage = FIRST_PAGE
                        if (items.isNotEmpty()) {
                            items.clear()
                            adapter.notifyDataSetChanged()
                        }
                    }

                    if (page == 1) {
                        postDetail = detail.comment
                        // Makes the menu prepare again, so onPrepareOptionsMenu sees the newly set
                        // postDetail.
                        invalidateOptionsMenu()
                        postDetail?.let { postDetail: ThreadPost ->
                            if (postDetail.closed == 1) {
                                closedThreadTV.visibility = View.VISIBLE
                                postReplyTV.visibility = View.GONE
                                replyActionFL.setOnClickListener {
                                    BsAutoTrackHelper.trackViewOnClick(it)
                                    if (App.forumRepository.isLoggedIn()) {
                                        ToastUtils.showShort(R.string.thread_closed)
                                    } else {
                                        requestToLogin()
                                    }
                                }
                            } else {
                                closedThreadTV.visibility = View.GONE
                                postReplyTV.visibility = View.VISIBLE
                                replyActionFL.setOnClickListener {
                                    BsAutoTrackHelper.trackViewOnClick(it)
                                    if (App.forumRepository.isLoggedIn()) {
                                        App.navigator.showThreadResponseBar(
                                            this, false,
                                            postDetail.tid, postDetail.pid, "@" + postDetail.author)
                                    } else {
                                        requestToLogin()
                                    }
                                }
                            }
                        }

                        replyName = postDetail?.author ?: ""
                        // The comment itself is placed first, ahead of its replies.
                        items.add(detail.comment)
                        items.addAll(detail.replies)
                        if (items.isNotEmpty()) {
                            MultiTypeAsserts.assertAllRegistered(adapter, items)
                        }
                        adapter.notifyDataSetChanged()
                    } else {
                        items.addAll(detail.replies)
                        if (items.isNotEmpty()) {
                            MultiTypeAsserts.assertAllRegistered(adapter, items)
                        }
                        adapter.notifyDataSetChanged()
                    }
                    // Subtracts one for the comment row. With a total of 120, page one gives 51
                    // rows, which compares as 50, and page two gives 100. Page three brings the
                    // list to 121 rows, which compares as 120, so the last page is reached.
                    if ((adapter.itemCount - 1) == detail.totalnum) {
                        mLastPage = true;
                    }
                    Log.i(TAG, "items size=" + items.size + "; adapter size=" +
                            adapter.itemCount + "; replies.size=" + detail.replies.size +
                            "; totol=" + detail.totalnum + "; last page=" + mLastPage)
                    if (mLastPage) {
                        if (loadmore) refreshLayout.finishLoadMore(true);
                        refreshLayout.setNoMoreData(true)
                        // Once the last page is reached, the next page goes back to FIRST_PAGE and
                        // load-more is disabled by setNoMoreData.
                        mNextPage = FIRST_PAGE
                    } else {
                        if (loadmore) refreshLayout.finishLoadMore(true);
                        refreshLayout.setNoMoreData(false)
                        mNextPage++
                    }
                },
                { e ->
                    Log.e(TAG, e.message ?: "")
                    // Shows the error layout, whose retry button calls forceRefresh, and reports
                    // the load-more as failed.
                    loading.showError()
                    refreshLayout.finishLoadMore(false);
                    e.printStackTrace()
                }
            ))
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        BsAutoTrackHelper.trackViewOnClick(this, item)
        return when(item?.itemId) {
            R.id.menu_back -> {
                onBackPressed()
                true
            }
            R.id.menu_report -> {
                // Nothing opens until postDetail has loaded, but the item is still reported as
                // handled.
                postDetail?.let {
                    Util.navToReport(this, -1L, it.tid, pid)
                }
                true
            }
            R.id.menu_hide -> {
                getCommentHide(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun requestToLogin() {
        Log.i(TAG, "nav to login")
        Util.navToLogin(this) { }
    }

    private fun requestReply(tid: Long, rpid: Long, replyName: String) {
        if (App.forumRepository.isLoggedIn()) {
            postDetail?.let {
                if (it.closed == 0) {
                    Log.i(TAG, "requestReply")
                    App.navigator.showThreadResponseBar(this, false, tid, rpid, "@$replyName:")
                } else {
                    ToastUtils.showShort(R.string.thread_closed)
                }
            }
        } else {
            requestToLogin()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater?.inflate(R.menu.menu_comment_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }

    fun updateHideMenuTitle(item: MenuItem?) {
        if (!App.forumRepository.isLoggedIn()) {
            item?.setVisible(false)
        } else if (postDetail != null) {
            // The hide item is shown only for adminid 1 to 3. If the user is logged in but
            // postDetail is still null, the item's visibility is left unchanged.
            if (postDetail?.adminid!! <= 3 && postDetail?.adminid!! > 0) {
                item?.setVisible(true)
            } else {
                item?.setVisible(false)
            }
        }
        postDetail?.let {
            // hide "0" gives the Hide title. Any other value, null included, gives Unhide.
            item?.title = getString(if (it.hide?.toInt() == 0)
                R.string.menu_hide else R.string.menu_unhide)
        }
    }

    /**
     * Asks the server to flip the hide state of this comment, sending 1 when hide is currently 0
     * and 0 otherwise, with pid inside a JSON array. It reads postDetail with non-null assertions,
     * so it relies on the first page having loaded. It returns true at once, before the result
     * arrives.
     */
    fun getCommentHide(item: MenuItem?):Boolean {
        val jsonArray = JSONArray()
        jsonArray.put(pid)
        App.forumRepository.getCommentHide(
            postDetail!!.fid, postDetail!!.tid, if (postDetail?.hide?.toInt() == 0) 1 else 0,
            jsonArray
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommentHide> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(t: CommentHide) {
                    // After success the local flag is flipped to match, the menu title is
                    // refreshed and the list is reloaded from page one.
                    postDetail?.hide = if (postDetail?.hide?.toInt() == 0) "1" else "0"
                    updateHideMenuTitle(item)
                    loadReplies(FIRST_PAGE)
                }

                override fun onError(e: Throwable) {
                    Util.handleError(TAG, e)
                }

                override fun onComplete() {

                }

            })
        return true
    }

    /**
     * Runs after invalidateOptionsMenu, keeping the hide item's visibility and title in step with
     * postDetail.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        updateHideMenuTitle(menu?.findItem(R.id.menu_hide))
        return super.onPrepareOptionsMenu(menu)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResponsedEvent(event: ThreadResponseEvent) {
        Log.i(TAG, "on response event-" + event.post.pid + "-" +
                event.post.rpid + "-" + event.post.replied_pid)
        val post = event.post
        // Keeps a new post only if it replies to this comment or to a reply already in the list.
        // For example, a reply to listed reply 42 is appended, while a reply to some other comment
        // is ignored.
        if (post.replied_pid != pid &&
            items.none { (it as? ThreadPost)?.pid == post.replied_pid }) return
        items.add(post);
        // Inserts at the end and scrolls there, so the new reply is visible without reloading.
        adapter.notifyItemInserted(items.size - 1);
        listRV.layoutManager?.scrollToPosition(items.size - 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 666) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "response ok")
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "req cancelled")
            }
        }
    }

    /**
     * Stops event delivery and cancels pending page loads before the activity is torn down.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        disposables.dispose()
        super.onDestroy()
    }

    /**
     * Reloads from the first page, clearing the current rows. The retry button uses it.
     */
    fun forceRefresh() {
        loadReplies(FIRST_PAGE)
    }

    companion object {
        /**
         * Intent extra keys that onCreate reads for pid and threadPid.
         */
        const val PID = "pid"
        const val THREAD_PID = "thread_pid"

        const val TAG = "CommentDetailActivity"
    }
}
