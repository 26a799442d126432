/*
 * Shows one user's forum threads as a paged list with pull-to-refresh and load-more, picking the
 * repository query from a content-type argument. newInstance packs the hint text, image, uid and
 * type into arguments, and onCreate reads them back and builds mThreadLoader. onCreateView binds
 * the views and sets up the loading states, and onViewCreated attaches the adapter and the refresh
 * listeners. onActivityCreated starts the first load. loadThreads fetches on the io scheduler,
 * then updates the shared items, mNextPage and mLastPage and the refresh widgets on the main
 * thread.
 */
package com.mivarex.forum.detail

import android.graphics.drawable.Drawable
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
import com.mivarex.forum.data.Thread
import com.mivarex.forum.data.ThreadListHolder
import com.mivarex.forum.forums.PollCardBinder
import com.mivarex.forum.forums.TextThreadCardBinder
import com.mivarex.forum.forums.ThreeThumbnailsThreadCardBinder
import com.mivarex.forum.forums.ThumbnailThreadCardBinder
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import ezy.ui.layout.LoadingLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import me.drakeet.multitype.MultiTypeAsserts

class ThreadListFragment: Fragment() {
    val TAG = "ThreadListFragment"

    lateinit var listRV: RecyclerView
    lateinit var refreshLayout: SmartRefreshLayout
    lateinit var loading: LoadingLayout
    lateinit var adapter: MultiTypeAdapter
    lateinit var items: Items

    /**
     * Set only in onCreate, so loadThreads must not run before onCreate has finished.
     */
    lateinit var mThreadLoader: (page: Int, pageSize: Int) -> Observable<ThreadListHolder>
    var mContentType: Int = 0
    val FIRST_PAGE = 1
    val DEFAULT_PAGE_SIZE = 5
    /**
     * The page that the next load-more asks for; it returns to FIRST_PAGE after a refresh starts
     * or once the last page has arrived.
     */
    var mNextPage: Int = FIRST_PAGE
    var mLastPage: Boolean = false
    var mEmptyHints: Int = R.string.hint_post_empty
    var mEmptyHintImages: Int = R.drawable.ic_empty_comment
    var mUid = -1L
    private val mDisposables = CompositeDisposable()

    private fun initView() {
        listRV.layoutManager = LinearLayoutManager(context)

        refreshLayout.setEnableRefresh(true)

        items = Items()
        adapter = MultiTypeAdapter(items)
        adapter.register(Thread::class.java)
                .to(TextThreadCardBinder(), ThumbnailThreadCardBinder(),
                        ThreeThumbnailsThreadCardBinder(), PollCardBinder())
                .withClassLinker { thread ->
                    // pick the card layout by the kind of thread
                    when {
                        // Poll is tested first, so a poll with images still gets PollCardBinder;
                        // otherwise 0 images gives the text card, 1 or 2 give the thumbnail card,
                        // and 3 or more give the three-thumbnail card.
                        thread.isPoll -> PollCardBinder::class.java
                        thread.images.isEmpty() -> TextThreadCardBinder::class.java
                        thread.images.size < 3 -> ThumbnailThreadCardBinder::class.java
                        else -> ThreeThumbnailsThreadCardBinder::class.java
                    }
                }
        adapter.register(Footer::class.java, TransparentFooterBinder())
        listRV.adapter = adapter
        // Fails early if the RecyclerView ended up holding a different adapter from the one just
        // registered.
        MultiTypeAsserts.assertHasTheSameAdapter(listRV, adapter)

        refreshLayout.setOnLoadMoreListener {
            // mNextPage is FIRST_PAGE after the last page was reached or before any load has
            // succeeded, so load-more then ends its spinner and reloads page 1 as a refresh that
            // replaces the list.
            if (mNextPage == FIRST_PAGE) {
                refreshLayout.finishLoadMore()
                loadThreads(mNextPage, true)
            } else {
                loadThreads(mNextPage, false)
            }
        }
        refreshLayout.setOnRefreshListener {
            mNextPage = FIRST_PAGE
            loadThreads(mNextPage, true)
        }
        refreshLayout.setDisableContentWhenRefresh(true)
        refreshLayout.setDisableContentWhenLoading(true)
    }

    private fun loadThreads(page: Int, isRefresh: Boolean) {
        Log.i(TAG, "loadThreads-" + mNextPage + ", " + isRefresh)
        // Both callbacks read this flag, so an error that follows an emitted page still refreshes
        // the adapter.
        var dataChanged = false

        // invoke runs right away on the calling thread; only the returned Observable is moved to
        // io, so the empty-text calls inside loaders 0 and 1 run on the caller's thread.
        mDisposables.add(mThreadLoader.invoke(page, DEFAULT_PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A refresh replaces the list instead of appending to it.
                    if (isRefresh && !items.isEmpty()) {
                        items.clear()
                        dataChanged = true
                    }
                    // A null thread list counts as the end of the data.
                    if (it.threads == null) {
                        mLastPage = true
                    } else {
                        if (!it.threads.isEmpty()) {
                            items.addAll(it.threads)
                            dataChanged = true
                        }
                        // With a page size of 5, a page of 3 marks the end; a full page of 5 does
                        // not, so the next load may come back empty and only then mark the end.
                        mLastPage = it.threads.size < DEFAULT_PAGE_SIZE
                    }
                    if (dataChanged) {
                        if (!items.isEmpty()) {
                            MultiTypeAsserts.assertAllRegistered(adapter, items)
                        }
                        adapter.notifyDataSetChanged()
                    }
                    // For example, page 1 with 5 threads moves mNextPage to 2, and a short page
                    // sends it back to 1.
                    if (mLastPage) {
                        mNextPage = FIRST_PAGE
                    } else {
                        mNextPage++
                    }
                    // A refresh also clears or sets the no-more-data state, because an earlier
                    // load-more may have set it.
                    if (isRefresh) {
                        refreshLayout.finishRefresh(true)
                        loading.showContent()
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
                    // Runs on both the refresh and the load-more path, so an empty result always
                    // shows the empty layout.
                    if (items.size == 0) {
                        loading.showEmpty()
                    }
                }, {
                    if (dataChanged) {
                        if (!items.isEmpty()) {
                            MultiTypeAsserts.assertAllRegistered(adapter, items)
                        }
                        adapter.notifyDataSetChanged()
                    }
                    // The spinner that started the load is stopped with a failed result.
                    if (isRefresh) {
                        refreshLayout.finishRefresh(false)
                    } else {
                        refreshLayout.finishLoadMore(false)
                    }
                    Log.e(TAG, it.message ?: it.toString())
                    // The error layout has a retry button that reloads from page 1.
                    loading.showError()
                    it.printStackTrace()
                }))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Log.i(TAG, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so the views and the adapter are ready when the result
        // arrives.
        loadThreads(mNextPage, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val myArgs = arguments
        if (myArgs != null) {
            // getInt and getLong return 0 when a key is missing; newInstance always puts all four
            // keys.
            mEmptyHints = myArgs.getInt(ARGS_KEY_EMPTY_HINT)
            mEmptyHintImages = myArgs.getInt(ARGS_KEY_EMPTY_IMAGE)
            mContentType = myArgs.getInt(ARGS_KEY_CONTENT_TYPE)
            mUid = myArgs.getLong(ARGS_KEY_UID)
        }
        // content type: 0 votes, 1 favorites, 2 posts, 3 comments, 4 and others liked threads
        when (mContentType) {
            // The loaders read mUid when they are called; types 0 and 1 also replace the empty
            // text on every load.
            0 -> mThreadLoader = { page, pageSize ->
                loading.setEmptyText(getString(R.string.no_vote))
                App.forumRepository.getVotes(mUid, page, pageSize)
            }
            1 -> mThreadLoader = { page, pageSize ->
                loading.setEmptyText(getString(R.string.no_favor))
                App.forumRepository.getFavoriteThreads(mUid, page, pageSize)
            }
            // The repository calls take page, pageSize and uid in differing orders, so each call
            // keeps the order it is given here.
            2 -> mThreadLoader = { page, pageSize -> App.forumRepository.getThreadsOfUser(page, pageSize, mUid) }
            3 -> mThreadLoader = { page, pageSize -> App.forumRepository.getRepliedCommentedThreadsOfUser(page, pageSize, mUid) }
            // Type 4 and any unknown type both load liked threads.
            4 -> mThreadLoader = { page, pageSize -> App.forumRepository.getLikedThreadsOfUser(page, pageSize, mUid) }
            else -> mThreadLoader = { page, pageSize -> App.forumRepository.getLikedThreadsOfUser(page, pageSize, mUid) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(TAG, "onCreateView")
        val view = inflater.inflate(R.layout.fragment_list, container, false);

        listRV = view.findViewById(R.id.listRV)
        refreshLayout = view.findViewById(R.id.refreshLayout)
        // LoadingLayout wraps the list to show its content, empty and error states
        loading = view.findViewById(R.id.loading)
        loading.setEmpty(R.layout.fragment_list_empty)
        loading.setEmptyImage(mEmptyHintImages)
        // For content types 0 and 1 this text is replaced when the first load starts.
        loading.setEmptyText(getString(mEmptyHints))
        loading.setError(R.layout.layout_loading_error)
        loading.setTextColor(resources.getColor(R.color.title_text))
        loading.setErrorText(getString(R.string.load_error))
        loading.setRetryText(getString(R.string.load_refresh))
        val errorButtonBg: Drawable? = resources.getDrawable(R.drawable.bg_load_error)
        loading.setButtonBackground(errorButtonBg)
        // The list shows at first, and the first load fills it.
        loading.showContent()
        loading.setRetryListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            loading.showLoading()
            // Retry always reloads page 1 as a refresh, whatever mNextPage holds.
            loadThreads(FIRST_PAGE, true)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onDestroyView() {
        // clear() disposes pending loads so their callbacks do not touch views that are gone, and
        // it leaves the container usable for a view that is created again.
        mDisposables.clear()
        super.onDestroyView()
    }

    companion object {
        private val ARGS_KEY_EMPTY_HINT = "emptyHint"
        private val ARGS_KEY_EMPTY_IMAGE = "emptyImage"
        private val ARGS_KEY_CONTENT_TYPE = "contentType"
        private val ARGS_KEY_UID = "uid"

        /**
         * Build the fragment through this method so that onCreate finds every argument it reads.
         */
        fun newInstance(emptyHint: Int, emptyImage: Int, uid: Long, contentType: Int): ThreadListFragment {
            val args = Bundle().apply {
                putInt(ARGS_KEY_EMPTY_HINT, emptyHint)
                putInt(ARGS_KEY_EMPTY_IMAGE, emptyImage)
                putInt(ARGS_KEY_CONTENT_TYPE, contentType)
                putLong(ARGS_KEY_UID, uid)
            }
            return ThreadListFragment().apply {
                arguments = args
            }
        }
    }
}
