/*
 * Runs the forum search screen, with one multi-type list that shows either saved search keywords
 * or paged search results. A keyword can come from the search button, the keyboard's search
 * action, a tapped history entry or the search menu item. Each of these ends in a first-page
 * search, which clears the list and fills it with related forums, a sort header and threads;
 * load-more calls append later pages. The list, the adapter, the paging fields and the sort index
 * are shared by every path. initView needs the inflated layout, so it runs only after
 * setContentView.
 */
package com.mivarex.forum.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.common.DividerItemDecorator
import com.mivarex.forum.common.FooterBinder
import com.mivarex.forum.data.Footer
import com.mivarex.forum.data.RelatedForumList
import com.mivarex.forum.data.SearchHistoryHeader
import com.mivarex.forum.data.SearchKeyword
import com.mivarex.forum.data.SearchResultHeader
import com.mivarex.forum.data.Thread
import com.blankj.utilcode.util.ToastUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_search.*

import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import me.drakeet.multitype.MultiTypeAsserts

class SearchActivity : BaseActivity() {

    companion object {
        /**
         * Readable anywhere but settable only inside the class, through the private setter.
         */
        var TAG = "SearchActivity"
            private set
    }

    var validKey: Boolean = false

    var mKeyWord: String = ""

    /**
     * items is the adapter's backing list, so every change to items must be followed by a notify
     * call before the list redraws.
     */
    lateinit var adapter: MultiTypeAdapter
    lateinit var items: Items
    /**
     * Assigned only when the divider drawable resolves; history loads and searches add or remove
     * it by reference.
     */
    lateinit var itemDecoratorHistory: DividerItemDecorator

    var hasRelatedForums = false
    var hasRelatedThreads = false

    val FIRST_PAGE = 1

    val DEFAULT_PAGE_SIZE = 10

    /**
     * Page that the next load-more asks for; it is reset to FIRST_PAGE by a first-page search, by
     * reaching the last page and by a sort change.
     */
    var mNextPage: Int = FIRST_PAGE

    var mLastPage: Boolean = false

    /**
     * Index into orderParams, so only 0 to 3 are valid; it is set by the result header's sort
     * control.
     */
    private var order = 0;

    private val orderParams = arrayOf("lastpost", "replies", "views", "dateline")

    private val disposables = CompositeDisposable()

    /**
     * Fills the box with a tapped history keyword and searches at once. Unlike triggerSearch, it
     * does not add the keyword to history again.
     */
    private fun applySearchKeyword(keyword: String) {
        this.mKeyWord = keyword
        searchET.text = SpannableStringBuilder(keyword)
        startSearch(this.mKeyWord)
    }

    private fun clearSearchHistory() {
        App.forumRepository.clearSearchHistory()
        items.clear()
        adapter.notifyDataSetChanged()
    }

    private fun initView() {
        setSupportActionBar(toolbar)
        refreshLayout.setEnableRefresh(false);
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Util.initCustomToolbarBackRes(toolbar)

        toolbar.setNavigationOnClickListener {
            finish()
        }

        searchButtonTV.setOnClickListener {
            val keyWord = searchET.text.toString()
            // Rejects input that is only spaces; the stored keyword is trimmed again below.
            if (keyWord.trim() == "") {
                ToastUtils.showShort(resources.getString(R.string.search_edit_is_empty))
                return@setOnClickListener
            }
            mKeyWord = searchET.text.toString().trim()
            triggerSearch()
        }

        loading.setEmpty(R.layout.fragment_list_empty)
        loading.setEmptyImage(R.drawable.ic_no_result)
        loading.setEmptyText(getString(R.string.no_search_result))

        loading.setError(R.layout.layout_loading_error)
        loading.setErrorText(getString(R.string.load_error))
        loading.setTextColor(this.resources.getColor(R.color.title_text))
        loading.setRetryText(getString(R.string.load_refresh))
        // Retry runs the first page again with the current keyword and sort order, which also
        // clears whatever the list held.
        loading.setRetryListener {
            loading.showLoading()
            search(FIRST_PAGE, mKeyWord)
        }
        var errorBg = this.resources.getDrawable(R.drawable.bg_load_error)
        loading.setButtonBackground(errorBg)
        loading.showContent()

        searchET.setOnEditorActionListener { v, actionId, event ->
            onHandleEditorAction(actionId)
        }
        searchET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Keeps the cursor at the end after text is replaced, for example when a history
                // keyword is put into the box.
                searchET.setSelection(searchET.text.toString().length)
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        });

        contentRV.layoutManager = LinearLayoutManager(applicationContext)
        val divider = ContextCompat.getDrawable(this, R.drawable.divider_inset_search_history)
        if (divider != null) {
            itemDecoratorHistory = DividerItemDecorator(divider)
        }
        items = Items()
        adapter = MultiTypeAdapter(items)

        // One binder per row type; each type later added to items must be registered here or
        // assertAllRegistered fails.
        adapter.register(
            SearchHistoryHeader::class.java,
            SearchHistoryHeaderBinder {
                clearSearchHistory()
            }
        )

        adapter.register(
            SearchKeyword::class.java,
            SearchKeywordBinder(
                { keyword ->
                    removeKeyFromHistory(keyword)
                },
                { keyword ->
                    applySearchKeyword(keyword)
                })
        )

        adapter.register(
            SearchResultHeader::class.java,
            SearchResultHeaderBinder { order ->
                onOrderChanged(order)
            }
        )

        adapter.register(RelatedForumList::class.java, RelatedForumsBinder())
        adapter.register(
            Thread::class.java,
            SearchThreadResultBinder { thread ->
                onThreadItemClicked(thread)
            }
        )
        adapter.register(Footer::class.java, FooterBinder())

        contentRV.adapter = adapter
        MultiTypeAsserts.assertHasTheSameAdapter(contentRV, adapter)
        // Load-more asks for mNextPage, which search advances after each page that is not the
        // last.
        refreshLayout.setOnLoadMoreListener {
            Log.i(TAG, "onLoadMore-" + mNextPage)
            search(mNextPage, mKeyWord)
        }
        // Blocks touches on the list while a page is loading, since rows are added under it.
        refreshLayout.setDisableContentWhenLoading(true)
        refreshLayout.setDisableContentWhenRefresh(true)

        loadSearchHistory()
    }

    private fun loadSearchHistory() {
        App.forumRepository.loadSearchHistory().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
                // Removing before adding keeps repeated history loads, such as after a keyword is
                // deleted, from stacking the divider twice.
                contentRV.removeItemDecoration(itemDecoratorHistory)
                contentRV.addItemDecoration(itemDecoratorHistory)
            }
            .subscribe({ list ->
                if (!list.isEmpty()) {
                    items.add(SearchHistoryHeader(getString(R.string.search_history)))
                    items.addAll(list)
                    if (!items.isEmpty()) {
                        MultiTypeAsserts.assertAllRegistered(adapter, items)
                    }
                    adapter.notifyDataSetChanged()
                }
            }, { t ->
                loading.showError()
                t.printStackTrace()
            })
    }

    private fun onHandleEditorAction(actionId: Int): Boolean {
        // Returning true consumes the keyboard's search action; other actions return false and
        // keep their default handling.
        return if (actionId == IME_ACTION_SEARCH) {
            mKeyWord = searchET.text.toString().trim()
            triggerSearch()
            true
        } else {
            false
        }
    }

    private fun onOrderChanged(order: Int) {
        Log.d(TAG, "order changed: $order")
        this.order = order
        // A new sort order restarts at page one, so search clears the old rows instead of mixing
        // two orders.
        mNextPage = 1
        search(mNextPage, mKeyWord)
    }

    private fun onThreadItemClicked(thread: Thread) {
        App.navigator.gotoThreadDetail(applicationContext, thread.tid)
    }

    private fun removeKeyFromHistory(keyword: String) {
        App.forumRepository.removeSearchKeyword(keyword)
        // The list is cleared and rebuilt from the repository, not edited in place.
        items.clear()
        adapter.notifyDataSetChanged()
        loadSearchHistory()
    }

    private fun saveSearchKeyword(keyword: String) {
        App.forumRepository.addSearchKeyword(keyword)
    }

    private fun search(page: Int, keyword: String): Boolean {
        // Set by the callbacks below to decide whether the adapter must be notified; both the
        // success and the error callback read it.
        var dataChanged: Boolean = false
        // A first-page request empties the list and restarts paging; load-more pages append to
        // the rows already shown.
        if (page == FIRST_PAGE) {
            items.clear()
            adapter.notifyDataSetChanged()
            mNextPage = FIRST_PAGE
        }
        // Sort order, page number and the fixed page size of 10 go to the repository together, so
        // load-more pages follow the sort order chosen last.
        disposables.add(App.forumRepository.search(orderParams[order], page, DEFAULT_PAGE_SIZE, keyword)
            .subscribeOn(Schedulers.io()).doOnSubscribe {
                contentRV.removeItemDecoration(itemDecoratorHistory)
                loading.showContent()
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.errornum == "E00000") {
                    val threadListHolder = result.data
                    if (page == FIRST_PAGE) {
                        hasRelatedForums = false
                        hasRelatedThreads = false
                        dataChanged = true
                        // The forum list is appended inside this subscriber, so it comes before
                        // the header and threads, and counts in itemTotal, only if this source
                        // emits during subscribe.
                        App.forumRepository.queryRelatedForums(keyword).subscribe { forumList ->
                            items.add(forumList)
                            dataChanged = true
                            hasRelatedForums = true
                        }
                    }

                    // The header is added on page one only when there are threads.
                    // hasRelatedThreads then stays true on later pages, because only a first-page
                    // result resets it.
                    if(!threadListHolder.threads.isEmpty()){
                        if (FIRST_PAGE == page) {
                            items.add(SearchResultHeader(order))
                            dataChanged = true;
                        }
                        items.addAll(threadListHolder.threads)
                        dataChanged = true;
                        hasRelatedThreads = true
                    }
                    // Counts the non-thread rows: one for the related-forum list and one for the
                    // header.
                    var itemTotal = 0;
                    if(hasRelatedForums){
                        itemTotal++;
                    }
                    if(hasRelatedThreads){
                        itemTotal++;
                    }
                    if (dataChanged) {
                        if (!items.isEmpty()) {
                            MultiTypeAsserts.assertAllRegistered(adapter, items)
                        }
                        adapter.notifyDataSetChanged()
                    }
                    // Pages accumulate in the list, so the item count less the related-forums row
                    // and the result header matches totalNum once every thread has loaded.
                    // For example, the forum list, a header and 10 threads give 12
                    // items and itemTotal 2, so 12 - 2 = 10 marks the last page when totalNum is
                    // 10.
                    mLastPage = (adapter.itemCount - itemTotal) == threadListHolder.totalNum
                    if (mLastPage) {
                        mNextPage = FIRST_PAGE
                        // An empty first result is also a last page: 0 items, itemTotal 0 and
                        // totalNum 0 give 0 == 0, so the empty view shows.
                        if (items.size == 0) {
                            loading.showEmpty()
                        }
                    } else {
                        mNextPage += 1
                    }

                    if (mLastPage) {
                        // Tells the refresh layout that no more pages exist, which stops further
                        // load-more calls.
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout.finishLoadMore(true)
                    }

                    Log.i(
                        TAG,
                        "items size=" + items.size + "; adapter size=" + adapter.itemCount + "; last page=" + mLastPage
                    )
                } else {
                    refreshLayout.finishLoadMore(false)
                    Log.e(TAG, "error: " + result + ".errornum")
                    ToastUtils.showShort(result.errormsg)
                }
            }, { t ->
                if (dataChanged) {
                    if (!items.isEmpty()) {
                        MultiTypeAsserts.assertAllRegistered(adapter, items)
                    }
                    adapter.notifyDataSetChanged()
                }

                refreshLayout.finishLoadMore(false)
                Log.e(TAG, t.message)
                t.printStackTrace()
                loading.showError()
            }))
        // Always true; onOptionsItemSelected passes it on through startSearch to mark the menu
        // item as handled.
        return true
    }

    private fun startSearch(keyword: String): Boolean {
        return search(FIRST_PAGE, keyword)
    }

    private fun triggerSearch() {
        // Saves the keyword to history before searching; a blank keyword does neither and is only
        // logged.
        if (mKeyWord.isNotBlank()) {
            saveSearchKeyword(mKeyWord)
            startSearch(mKeyWord)
        } else {
            Log.e(TAG, "keyword blank")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.setStatusbarTransparent(this)

        // The layout must be inflated before initView, because the synthetic view properties look
        // up views in it.
        setContentView(R.layout.activity_search)

        initView()
    }

    override fun onDestroy() {
        // Cancels searches still running, so their callbacks do not update the views of a
        // destroyed screen.
        disposables.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The click is tracked before it is handled, for every menu item.
        BsAutoTrackHelper.trackViewOnClick(this, item);
        when (item?.itemId) {
            R.id.menu_search -> {
                // Saves and searches with the stored keyword, and reports the item as handled.
                saveSearchKeyword(mKeyWord)
                return startSearch(mKeyWord);
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }
    fun settingInternet(v: View){
        // Opens the system wireless settings screen. The View parameter fits a click handler
        // declared in a layout.
        startActivity(Intent("android.settings.WIRELESS_SETTINGS"))
    }
}
