/*
 * Shows a paged, single-column list of light-topic forum threads, fetched from the forum
 * repository ten at a time. First start, pull-to-refresh and the retry button all reload page 1,
 * while load-more asks for the page after currentPage. Results arrive on the main thread and go to
 * updateLightTopicList, which clears the list on page 1, inserts at most one date divider per
 * refresh, and switches the loading layout between content, empty and error. Thread rows are drawn
 * by whichever binder ThreadClassLinker picks, and divider rows by LineTextBinder.
 */
package com.mivarex.forum.forums

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.LightTopicThreadBean
import com.mivarex.forum.data.Thread
import com.mivarex.forum.home.InfoPollCardBinder
import com.mivarex.forum.home.InfoTextCardBinder
import com.mivarex.forum.home.InfoThreadViewBinder
import com.mivarex.forum.home.LineTextBinder
import com.mivarex.forum.home.ThreeThumbnailsInfoCardBinder
import com.mivarex.forum.home.ThumbnailInfoCardBinder
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.CompositeDisposable

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_light_topic.*

import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

class LightTopicActivity : BaseActivity(), OnLoadMoreListener, OnRefreshListener,
    View.OnClickListener {

    val TAG = "LightTopicActivity"

    /**
     * Last page whose result arrived; it is set only on success, so a failed load-more asks for
     * the same next page again.
     */
    private var currentPage = 1

    /**
     * Backing list shared with the adapter, holding Thread rows and LineTextBean dividers mixed in
     * display order.
     */
    private lateinit var lightItem: Items

    private lateinit var lightTopicAdapter: MultiTypeAdapter

    /**
     * Day-level format used to compare a thread's show time with today in the device's default
     * time zone.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")

    /**
     * True once a divider has been inserted since the last page-1 load, which stops dividers from
     * being added on later pages.
     */
    private var isAlreadyAddLine = false

    private val disposables = CompositeDisposable()

    /**
     * Row model for the divider text.
     */
    data class LineTextBean(var title: String)

    // Adds a divider line before the first thread that was not shown today
    private fun checkNeedAddLine(lightTopicItem: Thread, index: Int): Boolean {
        // A thread without a show time never triggers the divider.
        if (lightTopicItem.showtime == null)
            return false
        else {
            // showtime is treated as seconds and scaled to milliseconds, so 1700000000 becomes
            // 1700000000000.
            val proDate =
                sdf.format(Date(lightTopicItem.showtime.toLong() * 1000))
            val curDate = sdf.format(Date(System.currentTimeMillis()))

            if (curDate != proDate) {
                // At index 0 the first thread of the list is already older than today, so the
                // divider says nothing is new today. Otherwise it marks where the older threads
                // begin.
                val reviewTitle = if (index != 0) getString(R.string.review_period) else getString(
                    R.string.topic_today_not_new
                )
                // The divider goes in before the thread itself, which the caller appends right
                // after this returns.
                lightItem.add(LineTextBean(reviewTitle))
                return true
            }
        }
        return false
    }

    /**
     * Must run after setContentView because it reaches the views of activity_light_topic; it ends
     * by showing the loading screen and requesting page 1.
     */
    private fun initViews() {
        Util.setStatusbarTransparent(this)

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            finish()
        }

        Util.initCustomToolbarBackRes(toolbar)
        toolbar.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        toolbar.foregroundGravity = Gravity.CENTER
        val toolbarTitle: TextView = findViewById(R.id.lightTopicTitleTv)
        toolbarTitle.text = getString(R.string.light_topic)
        supportActionBar?.setDisplayShowTitleEnabled(false)


        lightTopicLoadingLayout.setError(R.layout.layout_loading_error)
        lightTopicLoadingLayout.setErrorText(getString(R.string.load_error))
        lightTopicLoadingLayout.setTextColor(getColor(R.color.title_text))
        lightTopicLoadingLayout.setRetryText(getString(R.string.load_refresh))
        val errorBackground = resources.getDrawable(R.drawable.bg_load_error)
        lightTopicLoadingLayout.setButtonBackground(errorBackground)

        refreshLayout.setOnLoadMoreListener(this)
        refreshLayout.setOnRefreshListener(this)
        lightTopicLoadingLayout.setRetryListener(this)

        // A staggered grid with one span lays the rows out as a plain vertical list.
        val mLayoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        lightTopicRecycleView.layoutManager = mLayoutManager

        lightItem = Items()
        // The adapter wraps lightItem itself, so later add and clear calls on lightItem change
        // what is shown once the adapter is notified.
        lightTopicAdapter = MultiTypeAdapter(lightItem)

        lightTopicRecycleView.adapter = lightTopicAdapter

        lightTopicAdapter.register(LineTextBean::class.java, LineTextBinder())
        // All Thread items share one registration, and ThreadClassLinker chooses among these five
        // binders for each item.
        lightTopicAdapter.register(Thread::class.java)
            .to(
                InfoThreadViewBinder(),
                InfoPollCardBinder(),
                InfoTextCardBinder(),
                ThumbnailInfoCardBinder(),
                ThreeThumbnailsInfoCardBinder()
            )
            .withClassLinker(ThreadClassLinker)


        lightTopicLoadingLayout?.showLoading()
        refreshDatas()
    }

    private fun loadDatas(page: Int) {
        // Each request is kept in disposables so onDestroy can cancel it.
        disposables.add(App.forumRepository.getLightTopic(page, PAGE_SIZE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                // currentPage is set before the update because updateLightTopicList reads it to
                // decide whether to clear the list.
                currentPage = page
                updateLightTopicList(it)
            }, {
                Log.d(TAG, "getLightTopic-->", it)
                // The error screen replaces content only when nothing is shown yet; with rows on
                // screen, a failure just stops the refresh or load-more spinner.
                if (lightItem.size == 0) {
                    lightTopicLoadingLayout?.showError()
                }
                refreshLayout?.finishRefresh()
                refreshLayout?.finishLoadMore()
            }))
    }

    private fun refreshDatas() {
        loadDatas(1)
    }

    private fun updateLightTopicList(data: HttpResult<LightTopicThreadBean>?) {
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()
        lightTopicLoadingLayout?.showContent()

        if (data != null) {
            // Page 1 replaces the whole list and turns load-more back on after a short earlier
            // page switched it off.
            if (currentPage == 1) {
                lightItem.clear()
                isAlreadyAddLine = false
                refreshLayout?.setNoMoreData(false)
            }
            if (data.data.list != null) {
                for (thread in data.data.list) {
                    if (!isAlreadyAddLine)
                        // Size is read before the thread is added, so 0 means this thread will be
                        // first in the list.
                        isAlreadyAddLine = checkNeedAddLine(thread, lightItem.size)
                    lightItem.add(thread)
                }
                // A page shorter than PAGE_SIZE, such as 7 of 10, is taken as the last one.
                if (data.data.list.size < PAGE_SIZE) {
                    refreshLayout?.finishLoadMoreWithNoMoreData()
                }
            }
            if (lightItem.size == 0) {
                lightTopicLoadingLayout?.showEmpty()
            } else {
                lightTopicAdapter?.notifyDataSetChanged()
            }
        }
    }


    /**
     * Asks for the page after the last one that loaded; currentPage moves only when that page
     * arrives.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadDatas(currentPage + 1)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        refreshDatas()
    }

    /**
     * Retry from the error screen shows the spinner again and restarts at page 1.
     */
    override fun onClick(p0: View?) {
        BsAutoTrackHelper.trackViewOnClick(p0)
        lightTopicLoadingLayout?.showLoading()
        refreshDatas()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_light_topic)
        initViews()
    }

    override fun onDestroy() {
        // Disposing before super stops pending requests from calling back into the views of a
        // destroyed activity.
        disposables.dispose()
        super.onDestroy()
    }

    companion object {
        /**
         * Page size sent with each request, and the threshold for detecting the last page.
         */
        const val PAGE_SIZE = 10
    }
}
