/*
 * Shows the current user's replied and commented messages as a paged list, with pull-to-refresh,
 * load-more and an empty, error or content state. Pages come from
 * App.forumRepository.getMessagesOfPost on an IO thread, and the results are applied on the main
 * thread. loadPosts is the only place that moves the shared paging state mNextPage and mLastPage.
 * Login changes, becoming visible to the user, the connectivity receiver and the retry button all
 * funnel into refresh(). The EventBus subscription and the broadcast receiver are registered in
 * onCreate and released in onDestroy.
 */
package com.mivarex.forum.message

import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.common.TransparentFooterBinder
import com.mivarex.forum.data.Footer
import com.mivarex.forum.data.ThreadPost
import com.mivarex.forum.events.LoginLogoutEvent
import com.mivarex.forum.events.MessageCenterBadgeUpdateEvent
import com.mivarex.forum.events.MessageCenterFragmentStopEvent
import com.mivarex.forum.utils.NetConnectReceiver
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import ezy.ui.layout.LoadingLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import me.drakeet.multitype.MultiTypeAsserts
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RepliedCommentedMessageListFragment : Fragment(), ReplyFragment.Listener, NetConnectReceiver.INetChangeRefreshState {
    companion object {
        val TAG = "RCMessageListFragment"
        fun newInstance() = RepliedCommentedMessageListFragment().apply {
            arguments = Bundle()
        }
    }

    /**
     * These views are bound in onCreateView; initView, which runs from onViewCreated, needs them
     * to be set first.
     */
    lateinit var listRV: RecyclerView
    lateinit var refreshLayout: SmartRefreshLayout
    lateinit var loading:LoadingLayout

    lateinit var adapter: MultiTypeAdapter
    /**
     * Backing list shared with the adapter; every change to it must be followed by an adapter
     * notify call.
     */
    lateinit var items: Items
    val FIRST_PAGE = 1
    val DEFAULT_PAGE_SIZE = 10
    /**
     * One-based page that the next loadPosts call will request. It goes back to FIRST_PAGE once
     * the last page has been reached.
     */
    var mNextPage = FIRST_PAGE
    var mLastPage = false
    /**
     * Visibility from the previous setUserVisibleHint call, so that only transitions trigger work.
     */
    private var lastVisibleState = false
    var mHandler:Handler = Handler()
    private lateinit var connectReceiver:NetConnectReceiver
    /**
     * Holds every load subscription so that onDestroy can drop the pending callbacks.
     */
    private val disposables = CompositeDisposable()

    private fun clearData() {
        items.clear()
        adapter.notifyDataSetChanged()
    }

    private fun doRegisterReceiver() {
        val filter:IntentFilter = IntentFilter().apply {
            addAction("android.net.conn.CONNECTIVITY_CHANGE")
        }
        connectReceiver = NetConnectReceiver(this)
        activity?.registerReceiver(connectReceiver,filter)
    }

    private fun doUnregisterReceiver(){
        activity?.unregisterReceiver(connectReceiver)
    }

    private fun initView(){
        activity?.let {
            listRV.layoutManager = LinearLayoutManager(context)
            items = Items()
            adapter = MultiTypeAdapter(items)

            adapter.run {
                // Tapping reply on a post opens a ReplyFragment with this fragment as its
                // listener, so onReplySucceeded later gets the result. The list is then scrolled
                // so that the target post sits at the top.
                register(ThreadPost::class.java, MsgPostBinder(it) { target,dest,parent ->
                    ReplyFragment.newInstance(this@RepliedCommentedMessageListFragment)
                        .apply {
                            setReplyDest(dest,parent)
                            show(this@RepliedCommentedMessageListFragment.fragmentManager!!, "replyFrag")
                            scrollToPosition(this@RepliedCommentedMessageListFragment.items.indexOf(dest))
                        }
                }
                )
                register(Footer::class.java,TransparentFooterBinder())
            }
            listRV.adapter = adapter

            // List all binders first.
            MultiTypeAsserts.assertHasTheSameAdapter(listRV, adapter)

            // Blocks touches on the list while a refresh or load-more is in progress, so the items
            // cannot be tapped while they are being replaced.
            refreshLayout.setDisableContentWhenLoading(true)
            refreshLayout.setDisableContentWhenRefresh(true)
            refreshLayout.setOnLoadMoreListener {
                // After the last page, mNextPage is FIRST_PAGE again. A load-more gesture then
                // ends at once and reloads from page 1 as a refresh.
                if (mNextPage == FIRST_PAGE) {
                    refreshLayout.finishLoadMore()
                    loadPosts(mNextPage,true)
                }else {
                    loadPosts(mNextPage,false)
                }
            }
            // The pull gesture empties the list right away and resets paging before loading page
            // 1, which replaces the items.
            refreshLayout.setOnRefreshListener {
                clearData()
                mNextPage = FIRST_PAGE
                mLastPage = false
                refreshLayout.setNoMoreData(false)
                loadPosts(mNextPage,true)
            }
        }
    }


    private fun loadPosts(page: Int, isRefresh:Boolean) {
        Log.i(TAG,"load posts at page-" + page + ", in refresh=" + isRefresh)
        // This local is shared by both callbacks but is set only in the success branch. It decides
        // whether the adapter is notified.
        var dataChanged = false
        disposables.add(App.forumRepository.getMessagesOfPost(page, DEFAULT_PAGE_SIZE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A refresh replaces the list, so old items are dropped only when the new page
                // arrives and not before the request starts.
                if (isRefresh && !items.isEmpty()) {
                    items.clear()
                    dataChanged = true
                }
                if (it.postlist == null || it.postlist!!.isEmpty()) {
                    mLastPage = true
                } else {
                    items.addAll(it.postlist!!)
                    dataChanged = true
                }
                // Compares the total list size, not this page's size. For example, if page 1
                // returns 7 posts, the size is 7, which is below 10, so this is the last page. If
                // it returns 10, the size is not below 10 and paging continues.
                if (items.size < DEFAULT_PAGE_SIZE) {
                    mLastPage = true
                }

                it.run {
                    if (dataChanged) {
                        if (!items.isEmpty()) {
                            MultiTypeAsserts.assertAllRegistered(adapter, items)
                        }
                        adapter.notifyDataSetChanged()
                    }
                    // Example: page 1 with 10 posts sets mNextPage to 2. An empty page 2 marks the
                    // last page, resets mNextPage to 1 and shows content, because 10 items remain.
                    if (mLastPage) {
                        mNextPage = FIRST_PAGE
                        if(items.isEmpty()){
                            loading.showEmpty()
                        }else{
                            loading.showContent()
                        }
                    } else {
                        mNextPage += 1
                        loading.showContent()
                    }

                    // A refresh resets the footer's no-more flag either way, while load-more ends
                    // with or without the no-more-data state.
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
                    // Updates the message-center badge with the post count from the same response,
                    // as long as that count is not negative.
                    if (noticecounts != null && noticecounts!!.post>=0) {
                        EventBus.getDefault().post(MessageCenterBadgeUpdateEvent(noticecounts!!.post, 0))
                    }
                }
            }, {
                if (dataChanged) {
                    if (!items.isEmpty()) {
                        MultiTypeAsserts.assertAllRegistered(adapter, items)
                    }
                    adapter.notifyDataSetChanged()
                }
                // On failure the gesture is closed as unsuccessful and the error view is shown,
                // whatever items are already loaded.
                if (isRefresh) {
                    refreshLayout.finishRefresh(false)
                } else {
                    refreshLayout.finishLoadMore(false)
                }
                if (it.message != null && it.message != ""){
                    Log.e(TAG, it.message)
                    it.printStackTrace()
                }
                loading.showError()
            }))
    }

    /**
     * Does nothing while logged out. Otherwise it reloads page 1 as a refresh, so existing items
     * stay visible until the new page replaces them.
     */
    fun refresh() {
        if (!App.forumRepository.isLoggedIn()) return
        mNextPage = FIRST_PAGE
        mLastPage = false
        loadPosts(mNextPage,true)
    }

    private fun scrollToPosition(position:Int){
        // Posted with a 3 ms delay rather than run inline. scrollToPositionWithOffset with offset
        // 0 puts that item at the top.
        mHandler.postDelayed({
            val mLinearLayoutManager = listRV.layoutManager as LinearLayoutManager
            mLinearLayoutManager.scrollToPositionWithOffset(position, 0)
        },3)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The EventBus registration and the receiver are paired with the unregistration calls in
        // onDestroy.
        EventBus.getDefault().register(this)
        doRegisterReceiver()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_list, container, false).apply {
            listRV = findViewById(R.id.listRV)
            refreshLayout = findViewById(R.id.refreshLayout)
            loading = findViewById(R.id.loading)
            loading.setEmpty(R.layout.fragment_list_empty)
            loading.setEmptyImage(R.drawable.ic_no_comment)
            loading.setEmptyText(getString(R.string.no_replied_commented_message))
            loading.setError(R.layout.layout_loading_error)
            loading.setErrorText(getString(R.string.load_error))
            loading.setTextColor(this@RepliedCommentedMessageListFragment.resources.getColor(R.color.title_text))
            loading.setRetryText(getString(R.string.load_refresh))
            // Retry empties the list and shows the loading state before reloading. While logged
            // out, refresh returns and the loading view stays.
            loading.setRetryListener(View.OnClickListener {
                BsAutoTrackHelper.trackViewOnClick(it)
                clearData()
                loading.showLoading()
                refresh()
            })
            val drawable:Drawable = this@RepliedCommentedMessageListFragment.resources.getDrawable(R.drawable.bg_load_error)
            loading.setButtonBackground(drawable)

        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onDestroy() {
        // Clearing the disposables first stops pending load callbacks from reaching the views of a
        // destroyed fragment.
        disposables.clear()
        EventBus.getDefault().unregister(this)
        doUnregisterReceiver()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginLogout(event: LoginLogoutEvent) {
        refresh()
    }

    override fun onReplySucceeded(post: ThreadPost, reply: ThreadPost) {
        // indexOf is -1 when the post is no longer in the list, for example after a refresh, and
        // then nothing changes.
        items.indexOf(post).let {
            if(it >= 0) {
                // Builds a new list from the post's replies instead of adding to post.replies in
                // place.
                val replies = if (post.replies != null) ArrayList(post.replies!!) else ArrayList<ThreadPost>()
                // With fewer than 3 replies, the new one is appended. Otherwise it goes in at
                // index 2, so [a,b,c,d] becomes [a,b,r,c,d]. replynum is increased by one in both
                // cases.
                if (replies.size < 3) {
                    replies.add(reply)
                } else {
                    replies.add(2, reply)
                }
                post.replies = replies
                post.replynum = post.replynum + 1
                adapter.notifyItemChanged(it)
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Log.d(TAG,"setUserVisibleHint-" + isVisibleToUser)
        // Leaving visibility posts a stop event for the message center. Becoming visible reloads
        // the list; a repeated hint with the same value does neither.
        if(!isVisibleToUser && lastVisibleState){
            Log.d(TAG,"frag stop")
            EventBus.getDefault().post(MessageCenterFragmentStopEvent(0))
        }
        if(isVisibleToUser && !lastVisibleState){
            Log.d(TAG,"frag visible")
            refresh()
        }
        lastVisibleState = isVisibleToUser
    }

    /**
     * Called through NetConnectReceiver.INetChangeRefreshState. It reloads only when nothing is
     * shown yet, so a connectivity change does not reset a populated list.
     */
    override fun refreshState() {
        if(items.isEmpty()){
            refresh()
        }
    }

}
