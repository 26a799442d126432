/*
 * Shows a paged list of like messages fetched from the forum repository, with pull-to-refresh,
 * load-more and a loading layout for the empty and error states. Each request runs on an IO thread
 * and its result lands on the main thread in the shared items list, which the MultiTypeAdapter
 * renders. mNextPage and mLastPage carry the paging state between calls. The views are bound in
 * onCreateView before initView wires the listeners. Login changes and the tab becoming visible
 * trigger a reload, and leaving visibility posts a stop event.
 */
package com.mivarex.forum.message

import android.os.Bundle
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
import com.mivarex.forum.data.MsgLike
import com.mivarex.forum.events.LoginLogoutEvent
import com.mivarex.forum.events.MessageCenterBadgeUpdateEvent
import com.mivarex.forum.events.MessageCenterFragmentStopEvent
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import ezy.ui.layout.LoadingLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import me.drakeet.multitype.MultiTypeAsserts.assertAllRegistered
import me.drakeet.multitype.MultiTypeAsserts.assertHasTheSameAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LikedMessageListFragment : Fragment() {
    /**
     * Holds the previous value passed to setUserVisibleHint, so only a change of visibility
     * triggers a refresh or a stop event.
     */
    private var lastVisibleState : Boolean = false
    /**
     * Collects every load subscription so that onDestroy can dispose of any pending request.
     */
    private val disposables = CompositeDisposable()

    companion object {
        const val TAG = "LikedListFragment"
        fun newInstance() : LikedMessageListFragment {
            val args = Bundle()
            val fragment = LikedMessageListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    lateinit var listRV: RecyclerView
    lateinit var refreshLayout: SmartRefreshLayout
    lateinit var loading: LoadingLayout

    val FIRST_PAGE = 1
    val DEFAULT_PAGE_SIZE = 10

    /**
     * Holds the page requested by the next load; it is reset to FIRST_PAGE on refresh and after
     * the last page arrives.
     */
    var mNextPage = FIRST_PAGE

    /**
     * Set when a response is empty or the total list is shorter than DEFAULT_PAGE_SIZE.
     */
    var mLastPage = false

    lateinit var items: Items
    lateinit var adapter: MultiTypeAdapter

    /**
     * Reloads when the login state changes; refresh does nothing while logged out.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginLogout(event: LoginLogoutEvent) {
        refresh()
    }

    private fun initView() {
        listRV.layoutManager = LinearLayoutManager(context)
        items = Items()
        adapter = MultiTypeAdapter(items)
        adapter.register(MsgLike::class.java, MsgLikeBinder())
        adapter.register(Footer::class.java, TransparentFooterBinder())
        listRV.adapter = adapter
        assertHasTheSameAdapter(listRV, adapter)

        refreshLayout.setOnRefreshListener {
            clearData()
            refresh()
            // When logged out, refresh sends no request, so no callback will stop the
            // pull-to-refresh spinner; it is finished here instead.
            if (!App.forumRepository.isLoggedIn()) {
                refreshLayout.finishRefresh()
            }
        }

        refreshLayout.setOnLoadMoreListener {
            // mNextPage is back at FIRST_PAGE only after the last page arrived, so load-more then
            // closes the footer and reloads page one as a refresh.
            if (mNextPage == FIRST_PAGE) {
                refreshLayout.finishLoadMore()
                loadLikes(mNextPage, true)
            } else {
                loadLikes(mNextPage, false)
            }
        }

        // The original comments say list items cannot be clicked while a refresh or a load is
        // running.
        refreshLayout.setDisableContentWhenRefresh(true)  // True - 当正在刷新的时候不能够触发列表的点击
        refreshLayout.setDisableContentWhenLoading(true)  // True - 当正在加载的时候不能够触发列表的点击
    }

    private fun clearData() {
        items.clear()
        adapter.notifyDataSetChanged()
    }

    fun refresh() {
        if (!App.forumRepository.isLoggedIn()) {
            return
        }

        mNextPage = FIRST_PAGE
        mLastPage = false
        loadLikes(mNextPage, true)
    }

    /**
     * Requests one page and merges it into items; isRefresh chooses whether the items are replaced
     * and which refresh-layout finisher is called.
     */
    private fun loadLikes(page: Int, isRefresh: Boolean) {
        Log.i(TAG, "loadLikes-${mNextPage}， " + isRefresh)

        // Records whether items changed, so that notifyDataSetChanged runs only when needed.
        var dataChanged = false

        disposables.add(App.forumRepository.getMessagesOfLike(page, DEFAULT_PAGE_SIZE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer { likes ->
                    if (isRefresh && !items.isEmpty()) {
                        // refresh的时候先把就数据清掉
                        dataChanged = true
                        // On a refresh, the old items are dropped only once the response arrives,
                        // so they stay visible while the request is pending.
                        items.clear()
                    }

                    if (likes.list == null || likes.list.isEmpty()) {
                        mLastPage = true
                    } else {
                        dataChanged = true
                        items.addAll(likes.list)
                    }
                    // This counts the whole list, not the page: 10 items on page one give 10,
                    // which is not below 10, so paging continues; a page two of 3 items gives 13,
                    // so paging ends only on an empty response.
                    if (items.size < DEFAULT_PAGE_SIZE) {
                        mLastPage = true
                    }

                    if (dataChanged) {
                        if (!items.isEmpty()) {
                            assertAllRegistered(adapter, items)
                        }
                        adapter.notifyDataSetChanged()
                    }

                    if (mLastPage) {
                        // Resetting to FIRST_PAGE means the next load-more becomes a full reload.
                        mNextPage = FIRST_PAGE
                        if (items.isEmpty()) {
                            // 显示空视图
                            loading.showEmpty()
                        } else {
                            loading.showContent()
                        }
                    } else {
                        mNextPage++
                        loading.showContent()
                    }

                    if (isRefresh) {
                        // A refresh clears or re-arms the no-more-data state of the footer, so
                        // load-more works again after an earlier end of the list.
                        refreshLayout.finishRefresh(true)
                        if (mLastPage) {
                            refreshLayout.setNoMoreData(true)
                        } else {
                            // 重置Footer状态
                            refreshLayout.setNoMoreData(false)
                        }
                    } else {
                        if (mLastPage) {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        } else {
                            refreshLayout.finishLoadMore(true)
                        }
                    }

                    // Posts the praise count with the same tab value 1 that is used for the stop
                    // event; a negative count posts nothing.
                    if (likes.noticecounts.praise >= 0) {
                        EventBus.getDefault().post(
                            MessageCenterBadgeUpdateEvent(
                                likes.noticecounts.praise,
                            1
                        ))
                    }
                },
                Consumer { e ->
                    Log.e(TAG, e.message ?: e.toString())

                    if (dataChanged) {
                        if (!items.isEmpty()) {
                            assertAllRegistered(adapter, items)
                        }
                        adapter.notifyDataSetChanged()
                    }

                    // A failed refresh shows the error layout, whose retry button reloads; a
                    // failed load-more only closes the footer.
                    if (isRefresh) {
                        refreshLayout.finishRefresh(false)
                        loading.showError()
                    } else {
                        refreshLayout.finishLoadMore(false)
                    }
                    e.printStackTrace()
                }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the whole fragment lifetime, which matches the unregister call in
        // onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // Disposes of pending loads so their callbacks do not touch views after destruction.
        disposables.clear()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_list, container, false)
        listRV = view.findViewById(R.id.listRV)
        refreshLayout = view.findViewById(R.id.refreshLayout)
        loading = view.findViewById(R.id.loading)
        loading.setEmpty(R.layout.fragment_list_empty)
        loading.setEmptyImage(R.drawable.ic_no_like)
        loading.setEmptyText(getString(R.string.no_like_messages))
        loading.setError(R.layout.layout_loading_error)
        loading.setErrorText(getString(R.string.load_error))
        loading.setTextColor(resources.getColor(R.color.title_text))
        loading.setRetryText(getString(R.string.load_refresh))
        // Retry empties the list and shows the spinner before reloading; refresh still returns
        // early if the user is logged out.
        loading.setRetryListener { clicked ->
            BsAutoTrackHelper.trackViewOnClick(clicked)
            clearData()
            loading.showLoading()
            refresh()
        }
        val shape = resources.getDrawable(R.drawable.bg_load_error)
        loading.setButtonBackground(shape)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Log.d(TAG, "setUserVisibleHint-" + isVisibleToUser)

        // Leaving visibility posts the stop event with tab value 1, the same value used for the
        // badge update.
        if (!isVisibleToUser && lastVisibleState) {
            Log.d(TAG, "frag stop")
            EventBus.getDefault().post(MessageCenterFragmentStopEvent(1))
        }

        // Each time the page becomes visible, the first page is reloaded.
        if (isVisibleToUser && !lastVisibleState) {
            Log.d(TAG, "frag visible")
            refresh()
        }

        lastVisibleState = isVisibleToUser
    }
}
