/*
 * Shows one board's threads in pages under a digest, hot or new filter, with pull-to-refresh and
 * load-more. onCreate reads the board id and filter ordinal from the arguments, and onCreateView
 * binds the views and sets up the empty and error states. onViewCreated builds the adapter and
 * listeners, then onActivityCreated starts an automatic refresh, so initView must run first. Every
 * refresh or load-more goes through loadThreads: it picks a repository query by filter, fetches on
 * the io scheduler and handles the result on the main thread. The result updates the shared items
 * list, the next-page counter, the refresh footer state and the loading layout.
 */
package com.mivarex.forum.boards

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.common.FooterBinder
import com.mivarex.forum.data.BoardHolder
import com.mivarex.forum.data.Footer
import com.mivarex.forum.data.Thread
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import ezy.ui.layout.LoadingLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import me.drakeet.multitype.MultiTypeAsserts

class BoardFilterListFragment : Fragment() {
  val TAG = "BoardFilterListFragment"

  lateinit var listRV: RecyclerView
  lateinit var refreshLayout: SmartRefreshLayout
  lateinit var loading: LoadingLayout

  private var filterType = 0
  private var bid: Int = -1

  lateinit var adapter: MultiTypeAdapter
  lateinit var items: Items

  var mLastPage = false // 标记是否最后一页
  val FIRST_PAGE = 1 // 第一页页码
  private val DEFAULT_PAGE_SIZE = 10
  var mNextPage = FIRST_PAGE // 加载的下一页的页码

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Bundle.getInt returns 0 for a missing key, so these fallbacks apply only when no arguments
    // bundle was set at all.
    filterType = arguments?.getInt(FILTER_TYPE) ?: 0
    bid = arguments?.getInt(BOARD_ID) ?: -1
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.board_filter_list,
        container, false).apply Page@ {
      listRV = findViewById(R.id.listRV)
      refreshLayout = findViewById(R.id.refreshLayout)
      loading = findViewById(R.id.loading)
      loading.setEmpty(R.layout.layout_empty_view)
          .setEmptyImage(R.drawable.empty)
          .setEmptyText(getString(R.string.empty_hint))

      loading.setError(R.layout.layout_error_view)
          .setErrorText(getString(R.string.network_error))

      loading.showContent()
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    initView()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // After a 200 ms delay this triggers the refresh listener set in initView, which calls
    // forceRefresh for page one.
    refreshLayout.autoRefresh(200)
  }

  private fun forceRefresh() {
    Log.d(TAG, "forceRefresh")
    // Paging restarts from the first page, so a refresh replaces the list instead of appending to
    // it.
    mNextPage = FIRST_PAGE
    loadThreads(mNextPage, true)
  }

  private fun loadThreads(page: Int, isRefresh: Boolean) {
    // Any filter value other than DIGEST, HOT or NEW falls back to the hot query.
    var observable = when (filterType) {
      FilterType.DIGEST.ordinal -> App.forumRepository.getDigestThreads(bid,
          page, DEFAULT_PAGE_SIZE)
      FilterType.HOT.ordinal -> App.forumRepository.getHotThreads(bid, page,
          DEFAULT_PAGE_SIZE)
      FilterType.NEW.ordinal -> App.forumRepository.getNewThreads(bid, page,
          DEFAULT_PAGE_SIZE)
      else -> App.forumRepository.getHotThreads(bid, page,
          DEFAULT_PAGE_SIZE)
    }

    // Both consumers capture this flag, so errorConsumer can still notify the adapter if the
    // success consumer throws after changing items, since RxJava then routes that exception to the
    // error callback.
    var dataChanged = false
    val consumer = Consumer<BoardHolder> { holder ->
      if (isRefresh && !items.isEmpty()) {
        items.clear()
        dataChanged = true
      }
      if (!holder.threadlist.isEmpty()) {
        items.addAll(holder.threadlist)
        dataChanged = true
      }
      if (dataChanged) {
        if (!items.isEmpty()) {
          // This checks that every item class has a registered binder before the adapter redraws.
          MultiTypeAsserts.assertAllRegistered(adapter, items)
        }
        adapter.notifyDataSetChanged()
      }
      // The last page is reached when the number of shown items equals the server's total. For
      // example, with 25 threads and pages of 10, the counts are 10, 20, then 25, so mNextPage
      // goes to 2, then 3, and then resets.
      mLastPage = adapter.itemCount == holder.totalnum
      if (mLastPage) {
        mNextPage = FIRST_PAGE
      } else {
        mNextPage++
      }
      // A refresh ends the refresh animation and resets the no-more-data state, while a load-more
      // closes the footer and locks further loading on the last page.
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
      if (items.size == 0) {
        loading.showEmpty()
      } else {
        loading.showContent()
      }
      Log.i(TAG, "items size=${items.size}; adapter size=${adapter.itemCount}; last page=$mLastPage")
    }

    // On failure only the matching refresh or load-more animation is stopped as unsuccessful, and
    // the error view replaces the list.
    val errorConsumer = Consumer<Throwable> { e ->
      if (dataChanged) {
        if (!items.isEmpty()) {
          MultiTypeAsserts.assertAllRegistered(adapter, items)
        }
        adapter.notifyDataSetChanged()
      }
      if (isRefresh) {
        refreshLayout.finishRefresh(false)
      } else {
        refreshLayout.finishLoadMore(false)
      }
      Log.e(TAG, e.message)
      loading.showError()
      e.printStackTrace()
    }

    // The query runs off the main thread, and both consumers run on the main thread because they
    // touch views and the adapter.
    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(consumer, errorConsumer)
  }

  private fun initView() {
    listRV.layoutManager = LinearLayoutManager(context)
    adapter = MultiTypeAdapter()
    // Thread items are registered one-to-many. The linker picks a card per item: special == 1
    // always gives a poll card, then 1–2 images give a thumbnail card, 3 or more give the
    // three-thumbnail card, and 0 gives text only.
    adapter.register(Thread::class.java)
        .to(
            TextThreadCardBinder(),
            ThumbnailThreadCardBinder(),
            ThreeThumbnailsThreadCardBinder(),
            PollCardBinder()
        ).withClassLinker { thread ->
          // Pick the card layout by poll flag and image count
          if (thread.special == 1) {
            PollCardBinder::class.java
          } else {
            when (thread.images.size) {
              in 1..2 -> ThumbnailThreadCardBinder::class.java
              in 3..Int.MAX_VALUE -> ThreeThumbnailsThreadCardBinder::class.java
              else -> TextThreadCardBinder::class.java
            }
          }
        }
    adapter.register(Footer::class.java, FooterBinder())
    listRV.adapter = adapter
    MultiTypeAsserts.assertHasTheSameAdapter(listRV, adapter)
    refreshLayout.setOnRefreshListener {
      forceRefresh()
    }
    refreshLayout.setOnLoadMoreListener { loadThreads(mNextPage, false) }
    // Content is blocked while a refresh or load-more runs, so the list isn't scrolled or tapped
    // while items is being replaced.
    refreshLayout.setDisableContentWhenRefresh(true)
    refreshLayout.setDisableContentWhenLoading(true)
    // This one Items instance is shared by the adapter and loadThreads, which mutates it in place
    // and then calls notifyDataSetChanged.
    items = Items()
    adapter.items = items
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  companion object {
    private val BOARD_ID = "boardId"
    private val FILTER_TYPE: String = "filterType"

    /**
     * boardId: board id
     * type : latest, hot or digest
     */
    fun newInstance(boardId: Int, type: FilterType): BoardFilterListFragment {
      val args = Bundle()

      args.putInt(BOARD_ID, boardId)
      // The filter is stored as its ordinal, and loadThreads compares against FilterType ordinals,
      // so the enum order must stay stable.
      args.putInt(FILTER_TYPE, type.ordinal)
      val fragment = BoardFilterListFragment()
      fragment.arguments = args
      return fragment
    }
  }

}
