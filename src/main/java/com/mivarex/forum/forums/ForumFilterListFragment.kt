/*
 * Shows one board's thread list, filtered as hot or new, in a RecyclerView with pull-to-refresh
 * and load-more paging. Arguments from newInstance are read in onCreate, views are bound in
 * onCreateView, the adapter and refresh listeners are set up in initView, and onActivityCreated
 * starts the first refresh, so each step relies on the one before it. Every refresh or load-more
 * goes through loadThreads, which fetches one page off the main thread, appends it to the shared
 * items list and moves mNextPage and mLastPage. In hot mode a refresh also asks for a top card,
 * which is put at the head of the list. The LoadingLayout switches between content, empty and
 * error states depending on the result.
 */
package com.mivarex.forum.forums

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
import com.mivarex.forum.common.FooterBinder
import com.mivarex.forum.data.BoardHolder
import com.mivarex.forum.data.Footer
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import ezy.ui.layout.LoadingLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import me.drakeet.multitype.MultiTypeAsserts

class ForumFilterListFragment : Fragment() {
    /**
     * Backing list shared with the adapter, created in initView; it holds the optional top card
     * followed by threads.
     */
    lateinit var items : Items
    lateinit var adapter : MultiTypeAdapter
    lateinit var listRV : RecyclerView
    lateinit var refreshLayout : SmartRefreshLayout
    val TAG:String = "ForumFilterListFragment"
    /**
     * Ordinal of FilterType; a value that matches neither HOT nor NEW falls back to hot threads in
     * loadThreads.
     */
    var filterType = 0
    /**
     * Board id sent to the repository; -1 when no arguments bundle was set.
     */
    var bid = -1
    val FIRST_PAGE = 1
    val DEFAULT_PAGE_SIZE = 10
    /**
     * Page the next load-more requests; it is reset to FIRST_PAGE on refresh and after the last
     * page.
     */
    var mNextPage = FIRST_PAGE
    var mLastPage:  Boolean = false
    lateinit var loading : LoadingLayout
    /**
     * Holds the thread-page subscriptions so they can be cleared in onDestroyView.
     */
    private val disposables = CompositeDisposable()


    companion object {
        fun newInstance(
            boardId: Int,
            type: FilterType
        ): ForumFilterListFragment {
            val args = Bundle()
            args.putInt("boardId", boardId)
            // The enum is stored by ordinal, and the rest of this class compares filterType by
            // ordinal too.
            args.putInt("filterType", type.ordinal)
            val fragment =
                ForumFilterListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Redraws at once so the old rows disappear before the refreshed page arrives.
     */
    private fun clearData() {
        items.clear()
        adapter.notifyDataSetChanged()
    }
    private fun forceRefresh() {
        Log.d(TAG, "forceRefresh")
        // Resetting to page one makes the next load rebuild the list from the start.
        mNextPage = FIRST_PAGE
        // Hides any error or empty view left over from an earlier load.
        loading.showContent()
        loadThreads(mNextPage, true)
    }

    private fun getTopCardList() {
        // Only the hot filter shows a top card; for other filters this does nothing.
        if(FilterType.HOT.ordinal == filterType) {
            App.forumRepository.getTopCard(bid.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        boardholder ->
                        Log.d(TAG, "getTopCard-->${boardholder}----->totalnum-->${boardholder.totalnum}")
                        // A holder whose total is zero is not shown.
                        if(boardholder.totalnum > 0) {
                            loading.showContent()
                            // Index 0 puts the card above the threads, even though it arrives
                            // after the refreshed page has already been added.
                            items.add(0, boardholder)
                            adapter.notifyDataSetChanged()
                        }

                    },
                    {
                            e->
                        Log.d(TAG, "getTopCard-->", e)
                    }
                )
        }

    }

    private fun initView() {

        listRV.layoutManager = LinearLayoutManager(context)
        adapter = MultiTypeAdapter()
        adapter.register(
            BoardHolder::class.java,
            TopCardBinder()
        )
        // Threads map to four binders, and InitViewClassLinker picks the binder for each thread.
        adapter.register(com.mivarex.forum.data.Thread::class.java)
            .to(
                TextThreadCardBinder(),
                ThumbnailThreadCardBinder(),
                ThreeThumbnailsThreadCardBinder(),
                PollCardBinder()
            )
            .withClassLinker(InitViewClassLinker)
        adapter.register(
            Footer::class.java,
            FooterBinder()
        )
        listRV.adapter = adapter
        // Throws if the RecyclerView ends up with a different adapter instance.
        MultiTypeAsserts.assertHasTheSameAdapter(listRV, adapter)

        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
               // Pull-to-refresh clears the list first, then reloads page one.
               clearData()
                forceRefresh()
            }
        })

        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshlayout: RefreshLayout) {
                // Load-more requests whatever page the last successful load left in mNextPage.
                loadThreads(mNextPage, false)
            }
        })
        // Touches on the content are turned off while a refresh or load-more is running.
        refreshLayout.setDisableContentWhenRefresh(true)
        refreshLayout.setDisableContentWhenLoading(true)
        // Items must exist before the first refresh, which runs later in onActivityCreated.
        items = Items()
        adapter.setItems(items)
    }
    private fun loadThreads(page: Int, isRefresh: Boolean) {
        // Set only when the list really changed, so the adapter is redrawn only when needed.
        var isDataChanged = false
        // The subscription goes into disposables so that leaving the view cancels it.
        disposables.add(when(filterType) {
            FilterType.HOT.ordinal-> {
                App.forumRepository.getHotThreads(bid,page, DEFAULT_PAGE_SIZE)
            }
            FilterType.NEW.ordinal-> {
                App.forumRepository.getNewThreads(bid, page, DEFAULT_PAGE_SIZE)
            }
            else-> {
                App.forumRepository.getHotThreads(bid, page, DEFAULT_PAGE_SIZE)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                        boardholder ->
                    if (isRefresh) {
                        if (!items.isEmpty()) {
                            items.clear()
                            isDataChanged = true
                        }
                        getTopCardList()
                    }
                    if (!boardholder.threadlist.isEmpty()) {
                        items.addAll(boardholder.threadlist)
                        isDataChanged = true
                    }
                    if (isDataChanged) {
                        if (!items.isEmpty()) {
                            // Throws if any item's class has no registered binder.
                            MultiTypeAsserts.assertAllRegistered(adapter, items)
                        }
                        adapter.notifyDataSetChanged()
                    }

                    // Last page once the threads held reach totalnum; the top card is not counted.
                    mLastPage = (items.count { it is com.mivarex.forum.data.Thread } >= boardholder.totalnum)
                    // With totalnum 25 and a page size of 10: after page 1 there are 10 threads
                    // and mNextPage becomes 2; after page 2 there are 20 and it becomes 3; after
                    // page 3 there are 25, so mLastPage is true and mNextPage goes back to 1.
                    if (mLastPage) {
                        mNextPage = FIRST_PAGE
                    } else {
                        mNextPage++
                    }

                    // A refresh ends the header animation and sets the footer's no-more state from
                    // mLastPage; a load-more ends the footer and marks no more data on the last
                    // page.
                    if (isRefresh) {
                        refreshLayout.finishRefresh(true)
                        if (mLastPage)
                            refreshLayout.setNoMoreData(true)
                        else
                            refreshLayout.setNoMoreData(false) //恢复上拉状态
                    } else {
                        if (mLastPage) {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        } else {
                            refreshLayout.finishLoadMore(true)
                        }
                    }
                    // Shows the empty view when the list holds nothing; a top card requested
                    // during this refresh may still arrive afterwards.
                    if(items.size == 0) {
                        loading.showEmpty()
                    }
                    Log.i(
                        TAG, "items size=" + items.size + "; adapter size="
                                + adapter.itemCount + "; last page=" + mLastPage
                    )

                },
                {
                        e->
                    if (isDataChanged) {
                        if (!items.isEmpty()) {
                            MultiTypeAsserts.assertAllRegistered(adapter, items)
                        }
                        adapter.notifyDataSetChanged()
                    }
                    // Reports the failure to whichever animation started this load.
                    if (isRefresh) {
                        refreshLayout.finishRefresh(false)
                    } else {
                        refreshLayout.finishLoadMore(false)
                    }
                    Log.e(TAG, e.message)
                    // The error view's retry button clears the list and calls forceRefresh.
                    loading.showError()
                    e.printStackTrace()
                }
            ))

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Fires the refresh listener after a 200 ms delay, which clears the list and loads page
        // one.
        refreshLayout.autoRefresh(200)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns 0 for a missing key, so the fallbacks apply only when there is no
        // arguments bundle at all.
        filterType = arguments?.getInt("filterType")?:0
        bid = arguments?.getInt("boardId")?:-1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var v = inflater.inflate(R.layout.fragment_list,container,false)
        listRV = v.findViewById(R.id.listRV)
        refreshLayout = v.findViewById(R.id.refreshLayout)
        loading = v.findViewById(R.id.loading)
        // Sets up the empty and error views; retry clears the list and reloads page one, just as
        // pull-to-refresh does.
        loading.setEmpty(R.layout.fragment_list_empty)
        loading.setEmptyImage(R.drawable.ic_no_post)
        loading.setEmptyText(getString(R.string.no_post))
        loading.setError(R.layout.layout_loading_error)
        loading.setErrorText(getString(R.string.load_error))
        loading.setTextColor(getResources().getColor(R.color.title_text))
        loading.setRetryText(getString(R.string.load_refresh))
        loading.setRetryListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            clearData()
            forceRefresh() }
        val drawable = resources .getDrawable(R.drawable.bg_load_error);
        loading.setButtonBackground(drawable)
        // Starts in the content state so the list area shows while the first refresh runs.
        loading.showContent()
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter and listeners are set up only after onCreateView has bound the views.
        initView()
    }

    override fun onDestroyView() {
        // Cancels pending thread-page requests so their callbacks don't touch the torn-down views.
        disposables.clear()
        super.onDestroyView()
    }
}
