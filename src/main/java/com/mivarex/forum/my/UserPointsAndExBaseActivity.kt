/*
 * Shared base for the points-detail and experience-detail screens. onCreate builds the toolbar,
 * the list, the loading layout and the refresh callbacks, then asks the subclass to fetch data
 * through initViewsAndRequestData. The subclass sends each page it gets back to
 * updateRecyclerView, which replaces or extends the list and moves currentPage forward.
 * Pull-to-refresh resets currentPage to 1, while load-more and retry keep it as it is.
 */
package com.mivarex.forum.my

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.blankj.utilcode.util.StringUtils
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.activity_user_points.*
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

/**
 * 描述 积分交易明细和经值明细页面的共同处理
 */
abstract class UserPointsAndExBaseActivity : BaseActivity(),
        View.OnClickListener, OnLoadMoreListener, OnRefreshListener {
    /**
     * Relative path added to App.BASE_URL when the rules button is clicked; while it is empty, the
     * click does nothing.
     */
    protected var rightTopRulesUrl = ""
    /**
     * Title for the internal browser; if it is still null at click time, it is set to the
     * point_rules string and kept from then on.
     */
    protected var rightTopTitle: String? = null
    protected val TAG = "UserPointsAndExBaseActivity"
    protected lateinit var userPointsAdapter: MultiTypeAdapter
    private lateinit var userPointsList: Items
    protected val PAGE_SIZE = 10
    /**
     * Page that the next request should fetch; only this class changes it, resetting it to 1 on
     * refresh and adding one after each updateRecyclerView.
     */
    protected var currentPage = 1
        private set

    /**
     * Called for the first load, retry, refresh and load-more alike, so implementations should
     * build the request from currentPage and hand the result to updateRecyclerView.
     */
    abstract fun initViewsAndRequestData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_points)
        // initViews must run first because it sets the lateinit userPointsList and the adapter,
        // which updateRecyclerView relies on.
        initViews()
        initData()
    }

    /**
     * 设置沉浸式。
     * 添加后退按钮点击
     * 积分数据显示recycleView适配
     * 设置加载页失败后显示的重试按钮的背景和文字显示
     * 设置上拉加载和下拉刷新回调
     */
    private fun initViews() {
        //设置沉浸式状态栏
        Util.setStatusbarTransparent(this)
        //处理后退按钮点击
        setSupportActionBar(toolbar)
        // The back arrow records the click for analytics, then closes the screen.
        toolbar.setNavigationOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            finish()
        }
        Util.initCustomToolbarBackRes(toolbar)
        //浅色状态栏，内容居中
        toolbar.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        toolbar.foregroundGravity = Gravity.CENTER
        userPointsTitleTv.text = getString(R.string.title_user_points)
        //隐藏默认的标题
        supportActionBar?.setDisplayShowTitleEnabled(false)
        //设置标题右边的规则的点击
        userPointsRulesButton.setOnClickListener(this)
        // item显示初始化
        userPointsRecycleView.layoutManager = LinearLayoutManager(this)
        userPointsList = Items()
        userPointsAdapter = MultiTypeAdapter(this.userPointsList)
        userPointsRecycleView.adapter = userPointsAdapter
        //设置加载页。失败时显示重试按钮的背景和文字显示
        userPointsLoadingLayout.setError(R.layout.layout_loading_error)
        userPointsLoadingLayout.setErrorText(getString(R.string.load_error))
        userPointsLoadingLayout.setTextColor(getColor(R.color.title_text))
        userPointsLoadingLayout.setRetryText(getString(R.string.load_refresh))
        val loadButtonBg = resources.getDrawable(R.drawable.bg_load_error)
        userPointsLoadingLayout.setButtonBackground(loadButtonBg)
        // The loading view stays up until updateRecyclerView calls showContent.
        userPointsLoadingLayout.showLoading()
        //设置加载页重试按钮点击的监听
        userPointsLoadingLayout.setRetryListener(this)
        //添加上拉加载的回调
        refreshLayout.setOnLoadMoreListener(this)
        //添加下拉刷新的回调
        refreshLayout.setOnRefreshListener(this)
    }

    /**
     * 发起请求数据
     */
    private fun initData() {
        requestData()
    }

    /**
     * 发起请求数据
     */
    private fun requestData() {
        initViewsAndRequestData()
    }

    override fun onClick(v: View?) {
        BsAutoTrackHelper.trackViewOnClick(v)
        // Only the rules button is matched by id; any other view, including the retry button or a
        // null view, takes the else branch.
        when (v?.id) {
            //点击规则
            R.id.userPointsRulesButton -> {
                if (!StringUtils.isEmpty(rightTopRulesUrl)) {
                    if (rightTopTitle == null) {
                        rightTopTitle = getString(R.string.point_rules)
                    }
                    App.navigator.viewUrlInInternalBrowser(v.context, App.BASE_URL + rightTopRulesUrl, rightTopTitle!!)
                }
            }
            else -> {
                // Retry shows the loading view again and refetches the same currentPage, because a
                // failed request never advanced it.
                userPointsLoadingLayout?.showLoading()
                initData()
            }
        }
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // currentPage is left as it is here because the last updateRecyclerView already moved it
        // to the next page.
        requestData()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Resetting this before the request makes updateRecyclerView clear the old rows instead of
        // appending to them.
        currentPage = 1
        requestData()
    }

    /**
     * 刷新recycleView的适配器数据
     */
    protected fun updateRecyclerView(tempItems: Items) {
        userPointsLoadingLayout?.showContent()
        // Page 1 replaces the list and later pages append to it; for example, a refresh result of
        // 10 rows discards the earlier rows.
        if (currentPage == 1) {
            userPointsList?.clear()
        }
        userPointsList.addAll(tempItems)
        refreshLayout.finishRefresh()
        // With PAGE_SIZE 10, a page of 7 rows ends load-more with no more data, while a full page
        // of 10 keeps it open; a final page of exactly 10 therefore costs one more request that
        // returns fewer rows.
        if (tempItems.size < PAGE_SIZE) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        } else {
            refreshLayout.finishLoadMore()
        }
        // After page 1 is shown, currentPage becomes 2, so the next onLoadMore asks for page 2.
        currentPage++
        userPointsAdapter.notifyDataSetChanged()
    }
}
