/*
 * Shows a paged list of admin notices in a RecyclerView, driven by the refresh layout's
 * pull-to-refresh and load-more gestures. Both gestures call loadAdminNoteces, which fetches one
 * page from App.forumRepository on an IO thread and applies the result on the main thread. The
 * fields mNextPage and mLastPage carry the paging state between calls. A refresh resets paging to
 * the first page and replaces the list, while load-more appends to it. The first load starts from
 * autoRefresh at the end of initView.
 */
package com.mivarex.forum.message

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import android.util.Log
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.AdminNotice
import com.mivarex.forum.data.AdminNoticeHolder
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_admin_messages.*
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import me.drakeet.multitype.MultiTypeAsserts

class AdminNoticesActivity : AppCompatActivity() {

    lateinit var adapter: MultiTypeAdapter
    /**
     * Backing list shared with the adapter; it is changed in place, so every change must be
     * followed by notifyDataSetChanged.
     */
    private lateinit var items: Items

    /**
     * Becomes true once the adapter holds as many items as the total count reported by the server.
     */
    var mLastPage = false
    val FIRST_PAGE = 1
    val DEFAULT_PAGE_SIZE = 50
    /**
     * Page that the next load-more requests; it is incremented after each non-final page and reset
     * to FIRST_PAGE on refresh and after the last page.
     */
    var mNextPage = FIRST_PAGE

    companion object {
        val TAG = "AdminNoticesActivity"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.setStatusbarTransparent(this)
        setContentView(R.layout.activity_admin_messages)
        // Must run after setContentView, because the synthetic view references resolve against the
        // inflated layout.
        initView()
    }

    private fun initView() {
        // set toolbar
        setSupportActionBar(mainToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mainToolbar.setNavigationOnClickListener { finish() }
        title = getString(R.string.title_admin_message)

        // set list view
        listRV.layoutManager = LinearLayoutManager(applicationContext)
        items = Items()
        adapter = MultiTypeAdapter(items)
        adapter.register(AdminNotice::class.java, AdminNoticeBinder())
        listRV.adapter = adapter
        MultiTypeAsserts.assertHasTheSameAdapter(listRV, adapter)

        //init refreshLayout
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshlayout: RefreshLayout) {
                // Keeps the current mNextPage, so the fetched page is appended after the items
                // already loaded.
                loadAdminNoteces(mNextPage, false)
            }
        })

        refreshLayout.setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh(refreshlayout: RefreshLayout) {
                // The reset must come before the call, so the refresh fetches page 1 and the
                // success handler clears the old items.
                mNextPage = FIRST_PAGE
                loadAdminNoteces(mNextPage, true)
            }
        })

        loading.setEmpty(R.layout.fragment_list_empty)
        loading.setEmptyImage(R.drawable.ic_no_pm)
        loading.setError(R.layout.layout_loading_error)
        loading.setErrorText(getString(R.string.load_error))
        // The empty state is shown later, and only when a load reaches the last page with no
        // items.
        loading.showContent()

        //let's begin
        refreshLayout.autoRefresh(200)
    }

    private fun loadAdminNoteces(page: Int, isRefresh: Boolean) {
        Log.d(TAG, "loadAdminNotices-" + "$page, $isRefresh")
        // Captured by both handlers; the error handler redraws only if the success handler had
        // already changed items.
        var dataChanged = false
        App.forumRepository.fetchAdminNoticeList(page, DEFAULT_PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe (
                        Consumer <AdminNoticeHolder> { holder ->
                            if (isRefresh) {
                                // The list is cleared even when the new page is empty, so a
                                // refresh that returns nothing leaves the list empty.
                                items.clear()
                                dataChanged = true
                            }

                            if (!holder.list.isEmpty()) {
                                items.addAll(holder.list)
                                dataChanged = true
                            }

                            if (dataChanged) {
                                if (!items.isEmpty()) {
                                    MultiTypeAsserts.assertAllRegistered(adapter, items)
                                }
                                adapter?.notifyDataSetChanged()
                            }

                            // Example with a total of 120 and page size 50: page 1 gives 50 (not
                            // last, next page 2), page 2 gives 100 (next page 3), page 3 gives
                            // 120, which equals 120, so this is the last page and mNextPage resets
                            // to 1. A total of 0 with no items also counts as last.
                            mLastPage = (adapter.itemCount == holder.count)
                            Log.i(TAG, "current page size=${holder.list.size}; adapter size = ${adapter.itemCount}; total=${holder.count}; last page = $mLastPage")
                            if (mLastPage) {
                                mNextPage = FIRST_PAGE
                                if (items.isEmpty()) {
                                    loading.showEmpty()
                                } else {
                                    loading.showContent()
                                }
                            } else {
                                mNextPage++
                                loading.showContent()
                            }

                            if (isRefresh) {
                                refreshLayout.finishRefresh(true)
                                if (mLastPage) {
                                    // Passing false re-enables load-more after an earlier last
                                    // page.
                                    refreshLayout.setNoMoreData(true)
                                } else {
                                    refreshLayout.setNoMoreData(false)
                                }
                            } else {
                                if (mLastPage) {
                                    // Ends the load and blocks further load-more until a refresh
                                    // clears the flag.
                                    refreshLayout.finishLoadMoreWithNoMoreData()
                                } else {
                                    refreshLayout.finishLoadMore(true)
                                }
                            }
                        },
                        Consumer {
                            e ->
                            Log.d(TAG, e.message)
                            e.printStackTrace()
                            if (dataChanged) {
                                if (!items.isEmpty()) {
                                    MultiTypeAsserts.assertAllRegistered(adapter, items)
                                }
                                adapter?.notifyDataSetChanged()
                            }
                            if (isRefresh) {
                                // Paging fields are left unchanged, so a retry requests the same
                                // page again.
                                refreshLayout.finishRefresh(false)
                            } else {
                                refreshLayout.finishLoadMore(false)
                            }
                        }
                )
    }
}
