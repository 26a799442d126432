/*
 * Drives the forum home screen: a collapsing banner header with shortcut buttons above a paged,
 * pull-to-refresh list of threads. onCreateView binds the views, onActivityCreated wires listeners
 * and the multi-type adapter, and an automatic refresh then starts the first request. Every list
 * load goes through loadInfoThread, whose response fills the banner, the shortcut buttons, the
 * list and the message-center badge events, while mNextPage and mLastPage carry paging state
 * between calls. Refreshes can also come from EventBus events, which are received only between
 * onViewCreated and onDestroyView. Pending requests live in one CompositeDisposable that is
 * cleared when the view is destroyed.
 */
package com.mivarex.forum.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.common.BaseFragment
import com.mivarex.forum.data.BannerItem
import com.mivarex.forum.data.GridListItem
import com.mivarex.forum.data.NoticeCounts
import com.mivarex.forum.data.SignBean
import com.mivarex.forum.data.Thread
import com.mivarex.forum.events.AutoRefreshEvent
import com.mivarex.forum.events.MessageCenterBadgeUpdateEvent
import com.mivarex.forum.events.RefreshRedDotEvent
import com.mivarex.forum.utils.BugReportUtil
import com.mivarex.forum.utils.PackageUtils
import com.blankj.utilcode.util.IntentUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import ezy.ui.layout.LoadingLayout
import ezy.ui.view.BannerView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import me.drakeet.multitype.MultiTypeAsserts

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class HomeFragment : BaseFragment() {
    lateinit var threadRV: RecyclerView
    lateinit var refreshLayout: SmartRefreshLayout
    lateinit var items: Items
    lateinit var adapter: MultiTypeAdapter
    lateinit var toolbarRL: RelativeLayout
    lateinit var toolbarTitleTV: TextView
    lateinit var searchButtionIV: ImageView
    lateinit var popViewGroup: CoordinatorLayout
    lateinit var backdropBV: BannerView<BannerItem>
    lateinit var mivaRexActivityButton: TextView
    lateinit var bugReportButton: TextView
    lateinit var taskCenterButton: TextView
    lateinit var lightTopicButton: TextView
    lateinit var collapsing_layout: CollapsingToolbarLayout
    private var lastVisibleState: Boolean = false
    private var currentVisibleState: Boolean = false
    lateinit var app_bar: AppBarLayout
    lateinit var iconBtnGroup: LinearLayout
    /**
     * Page to request on the next load-more; it goes back to FIRST_PAGE after a short page and
     * after any refresh, so a later load-more reloads from the top.
     */
    var mNextPage = FIRST_PAGE
    /**
     * True once a response held fewer than DEFAULT_PAGE_SIZE threads or none at all.
     */
    var mLastPage = false
    lateinit var loading: LoadingLayout
    /**
     * Holds every pending repository subscription so onDestroyView can drop them before callbacks
     * touch views that no longer exist.
     */
    private val disposables = CompositeDisposable()

    /**
     * Fetches the sign-in state and picks the label and top icon of the task-center button; counts
     * comes from the thread response and only decides whether the red-point icon is used.
     */
    private fun getSignRemind(counts: NoticeCounts) {
        App.forumRepository.getSignRemind().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Any> {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                // Failures are only printed, so the button keeps whatever label and icon it had
                // before.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onComplete() {

                }

                override fun onNext(value: Any) {
                    // The response arrives untyped and is parsed again from its toString() form
                    // into SignBean.
                    var gson = Gson()
                    var signBean = gson.fromJson<SignBean>(value.toString(), SignBean::class.java)
                    // Nothing changes unless errornum is exactly "E00000".
                    if (signBean.errornum == "E00000") {
                        // A qiandao_status of 0 shows the sign label and icon; any other value
                        // shows the task-center label, with the red-point icon only when
                        // counts.task is above zero.
                        if (signBean.data.qiandao_status == 0) {
                            taskCenterButton.setText(R.string.sign)
                            val top =
                                ContextCompat.getDrawable(context!!, R.mipmap.icon_sign)
                            taskCenterButton
                                .setCompoundDrawablesWithIntrinsicBounds(null, top, null, null)
                        } else {
                            if (counts.task > 0) {
                                val top =
                                    ContextCompat.getDrawable(
                                        context!!,
                                        R.mipmap.icon_task_center_red_point
                                    )
                                taskCenterButton
                                    .setCompoundDrawablesWithIntrinsicBounds(null, top, null, null)
                            } else {
                                val top =
                                    ContextCompat.getDrawable(context!!, R.mipmap.icon_task_center)
                                taskCenterButton
                                    .setCompoundDrawablesWithIntrinsicBounds(null, top, null, null)
                            }
                            taskCenterButton.setText(R.string.taskCenter)
                        }
                    }

                }
            })
    }

    /**
     * Returns true only when the package named below is installed at version code 3 or higher;
     * when it is absent the result is false without reading a version.
     */
    private fun isShowBugReportButton(context: Context): Boolean {
        val isInstalled = PackageUtils.isInstalled(context, "com.mivarex.aftersaleservice")
        if (isInstalled) {
            var versionCode: Long = PackageUtils.getVersionCode(context, "com.mivarex.aftersaleservice")
            return versionCode >= 3
        } else {
            return false
        }
    }


    /**
     * Requests one page of threads and applies the result to the list, banner, buttons, paging
     * state and refresh footer. With isRefresh the list is cleared before the new page is added;
     * otherwise the page is appended. The call expects mNextPage to equal page, because the
     * counter is advanced from its own value rather than from page.
     */
    private fun loadInfoThread(page: Int, isRefresh: Boolean) {
        Log.d(TAG, "loadInfoThread-$page")
        // Set by the success handler whenever items or the header change; the error handler reads
        // it as well, since RxJava's lambda subscriber sends an exception thrown inside the
        // success handler to the error handler.
        var dataChanged = false
        disposables.add(App.forumRepository.getInfoThreads(page, DEFAULT_PAGE_SIZE, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ holder ->

                    refreshLayout.finishRefresh(true)
                    if (isRefresh) {
                        items.clear()
                        dataChanged = true
                    }
                    // Only the first page carries a banner and grid list that need to be applied.
                    if (page == FIRST_PAGE) {
                        val bannerList: List<BannerItem>
                        val intent = Intent("com.mivarex.bsamagent.action.DETAILS")
                        // When no activity answers this intent, banners of
                        // TYPE_BANNER_GAME_PROMOTION are removed. For example, types [0, 2, 1]
                        // become [0, 1].
                        if (IntentUtils.isIntentAvailable(intent)) {
                            bannerList = holder.banner
                        } else {
                            // game promotions need the app store agent, drop them when it is missing
                            val dataList = holder.banner
                            val filteredList = mutableListOf<BannerItem>()
                            for (data in dataList) {
                                if (data.type != TYPE_BANNER_GAME_PROMOTION) {
                                    filteredList.add(data)
                                }
                            }
                            bannerList = filteredList
                        }
                        // The shortcut buttons are set up only when at least one banner is left,
                        // and grid_list must then be non-null.
                        if (bannerList.isNotEmpty()) {
                            setBanner(bannerList)
                            var grid_list = holder.grid_list
                            setIconBtn(grid_list!!, holder.counts)
                            dataChanged = true
                        }
                    }

                    holder.infoThreadList?.let {
                        items.addAll(it)
                        dataChanged = true
                        Unit
                    }

                    // update last/next page
                    mLastPage = holder.infoThreadList == null || holder.infoThreadList!!.size < DEFAULT_PAGE_SIZE
                    if (mLastPage) {
                        mNextPage = FIRST_PAGE
                    } else {
                        // not last page, add 1
                        ++mNextPage
                    }

                    if (dataChanged) {
                        // The registration check runs only when the list has items, and it fails
                        // for any item class without a binder.
                        if (!items.isEmpty()) {
                            MultiTypeAsserts.assertAllRegistered(adapter, items)
                        }
                        adapter.notifyDataSetChanged()
                    }

                    val size = holder.infoThreadList?.size ?: 0
                    Log.i(TAG, "current page: $page,  size=$size; adapter size=${adapter.itemCount}; last page=$mLastPage; isRefresh=$isRefresh")
                    loading.showContent()

                    // On a refresh the footer is reset, and no-more-data is set when the first
                    // page is already the last one. On a load-more, a short page closes the footer
                    // with the no-more-data state.
                    if (isRefresh) {
                        refreshLayout.finishRefresh(true)
                        refreshLayout.finishLoadMore(true)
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
                    Log.d(TAG, "" + holder.counts.toString())
                    // Example: totalpm=2, post=0, praise=3 posts a total event (5, -1), then (2,
                    // 2) for totalpm and (3, 1) for praise; a category at zero posts nothing.
                    if (holder.counts.totalpm+ holder.counts.post+ holder.counts.praise>0){
                        Log.i(TAG,"MC has new item"+"[counts:"+ holder.counts.toString()+"]")
                        EventBus.getDefault().post(MessageCenterBadgeUpdateEvent(holder.counts.totalpm+ holder.counts.post + holder.counts.praise,-1))

                        if (holder.counts.totalpm>0){
                            EventBus.getDefault().post(MessageCenterBadgeUpdateEvent(holder.counts.totalpm,2))
                        }

                        if (holder.counts.praise>0){
                            EventBus.getDefault().post(MessageCenterBadgeUpdateEvent(holder.counts.praise,1))
                        }

                        if (holder.counts.post>0){
                            EventBus.getDefault().post(MessageCenterBadgeUpdateEvent(holder.counts.post,0))
                        }

                    }

                }, { e ->
                    if (dataChanged) {
                        if (!items.isEmpty()) {
                            MultiTypeAsserts.assertAllRegistered(adapter, items)
                        }
                        adapter.notifyDataSetChanged()
                    }
                    // Both indicators end as failed on a refresh because the refresh may have
                    // started from either gesture.
                    if (isRefresh) {
                        refreshLayout.finishRefresh(false)
                        refreshLayout.finishLoadMore(false)
                    } else {
                        refreshLayout.finishLoadMore(false)
                    }
                    e.printStackTrace()
                    // The full error layout appears only when the list is empty; otherwise the old
                    // content stays and a short network-error toast is shown.
                    if (adapter.itemCount == 0) {
                        loading.showError()
                    } else {
                        loading.showContent()
                        ToastUtils.showShort(R.string.hint_network_err)
                    }
                }))
    }

    /**
     * Installs the banner pages, their click routing and the page-selection listener, then starts
     * the banner cycling; bannerList must already be filtered, since positions index straight into
     * it.
     */
    private fun setBanner(bannerList: List<BannerItem>) {
        backdropBV.setDataList(bannerList)
        backdropBV.setViewFactory(object : BannerView.ViewFactory<BannerItem> {
            override fun create(item: BannerItem, i: Int, group: ViewGroup): View {
                val itemView = LayoutInflater.from(group.context).inflate(R.layout.item_home_banner, group, false)
                val bannerTemp = itemView.findViewById<ImageView>(R.id.banner_iv)
                bannerTemp.scaleType = ImageView.ScaleType.FIT_XY
                Glide.with(activity!!)
                    .load(item.image)
                    .into(bannerTemp);
                val labelTV = itemView.findViewById<TextView>(R.id.labelTV)
                labelTV.visibility = View.GONE
                // Only game-promotion banners can show a label, and only when their tag has
                // content.
                if (item.type != TYPE_BANNER_GAME_PROMOTION) {
                    labelTV.visibility = View.GONE
                } else {
                    var labelContet = item.tag?.content
                    if (null != labelContet) {
                        labelTV.text = labelContet
                        labelTV.visibility = View.VISIBLE
                    }
                }
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        BsAutoTrackHelper.trackViewOnClick(v);
                        // The type decides where a click leads: a URL opens in the browser, a post
                        // opens its thread, a game promotion opens its package's promotion page.
                        // After each jump the event is sent only when App.getPermission allows it.
                        // Any other type does nothing.
                        if (item.type == TYPE_BANNER_URL_PROMOTION) {
                            App.navigator.viewUrlInBrowser(context!!, item.jumpurl)
                            if (App.getPermission(activity!!)) {
                                BsEventAgent.getInstance(activity).onEvent(1570001)
                            }
                        } else if (item.type == TYPE_BANNER_POST_PROMOTION) {
                            App.navigator.gotoThreadDetail(context!!, item.tid)
                            if (App.getPermission(activity!!)) {
                                BsEventAgent.getInstance(activity).onEvent(1570001)
                            }
                        } else if (item.type == TYPE_BANNER_GAME_PROMOTION) {
                            App.navigator.gotoPromotion(context!!, item.pkgname)
                            if (App.getPermission(activity!!)) {
                                BsEventAgent.getInstance(activity).onEvent(1570001)
                            }
                        }
                    }
                })
                return itemView
            }
        })
        backdropBV.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Set once, so the first page is reported a single time for this listener.
            var isFirst = true
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // the first page never gets onPageSelected, report it on the first settled scroll
                if (isFirst && positionOffset.toInt() == 0 && positionOffsetPixels == 0) {
                    onPageSelected(0)
                    isFirst = false
                }

            }

            override fun onPageSelected(position: Int) {
                Log.d(TAG, "on Banner-" + position + " selected")

                val item = bannerList[position]
                val bannerObject = mutableMapOf<String, String?>()
                bannerObject["banner_id"] = item.id.toString()
                if (TYPE_BANNER_GAME_PROMOTION == item.type) {
                    bannerObject["package"] = item.pkgname
                } else {
                    bannerObject["package"] = ""
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        backdropBV.start()

    }

    /**
     * Sets up the four shortcut buttons from the grid list and then asks for the sign-in state.
     * Index 0 gives the board id stored as the activity button's tag, and index 1 is stored on the
     * bug-report button. With 3 or more entries the light-topic button shows; with 2 or fewer it
     * is hidden.
     */
    private fun setIconBtn(gridList: List<GridListItem>, counts: NoticeCounts) {
        if (gridList.size > 2) {
            lightTopicButton.visibility = View.VISIBLE
        } else {
            lightTopicButton.visibility = View.GONE
        }

        if (gridList.isNotEmpty()) {
            mivaRexActivityButton.tag = gridList[0].fid
        }

        if (gridList.size > 1) {
            // The bug-report button is shown or hidden only when the list has at least two
            // entries; with fewer it keeps its earlier visibility and tag.
            if (isShowBugReportButton(context!!)) {
                bugReportButton.visibility = View.VISIBLE
            } else {
                bugReportButton.visibility = View.GONE
            }
            bugReportButton.tag = gridList[1].fid
        }

        mivaRexActivityButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                BsAutoTrackHelper.trackViewOnClick(v)
                // The tag is the fid from gridList[0]; a tag that does not parse as an Int, or a
                // missing context, ends in the catch below and only logs.
                var tag = v.tag
                if (null != tag) {
                    try {
                        App.navigator.gotoBoardDetail(context ?: throw NullPointerException(), tag.toString().toInt())
                    } catch (e: Exception) {
                        Log.d("Banner", "gotoBoardDetailError->", e)
                    }

                }
            }

        })
        bugReportButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                BsAutoTrackHelper.trackViewOnClick(v)
                if (!NetworkUtils.isConnected()) {
                    ToastUtils.showShort(R.string.network_unavailable)
                } else if (App.forumRepository.isLoggedIn()) {
                    BugReportUtil.openBugReport(context)
                } else {
                    Util.navToLogin(activity) { info ->
                        info?.let {
                            ToastUtils.showShort(R.string.logged_in)
                            BugReportUtil.openBugReport(context)
                        }
                    }
                }
            }
        })
        lightTopicButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                BsAutoTrackHelper.trackViewOnClick(v);
                App.navigator.gotoLightTopick(context!!, -1)
                val extPro = JSONObject()
                extPro.put("icon_url","/forum/lightTopic")
                if (App.getPermission(activity!!)) {
                    BsEventAgent.getInstance(activity).onEvent(1570004,extPro.toString())
                }
            }

        })

        taskCenterButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                BsAutoTrackHelper.trackViewOnClick(v);
                App.navigator.gotoTaskCenter(activity, 0)
                val extPro = JSONObject()
                extPro.put("icon_url","/forum/taskCenter")
                if (App.getPermission(activity!!)) {
                    BsEventAgent.getInstance(activity).onEvent(1570004,extPro.toString())
                }
            }

        })
        getSignRemind(counts)
    }

    /**
     * Wires search, pull-to-refresh, load-more and the adapter. It must run after onCreateView has
     * bound the lateinit views and before any load, because loadInfoThread uses items and adapter.
     */
    private fun setupView() {
        loading.showContent()

        searchButtionIV.setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it);
            startSearching()
        }

        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                startRefresh()
            }

        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // After a short page mNextPage is back at FIRST_PAGE, so a load-more then reloads
                // the first page instead of asking for a page past the end.
                if (mNextPage == FIRST_PAGE) {
                    // re-fetch first page, not append, clear pre data
                    loadInfoThread(mNextPage, true)
                } else {
                    // append 20 data
                    loadInfoThread(mNextPage, false)
                }
            }

        })
        // The list stays touchable and scrollable while a refresh or load-more is running.
        refreshLayout.setDisableContentWhenLoading(false)
        refreshLayout.setDisableContentWhenRefresh(false)


        val layoutManager = LinearLayoutManager(context)
        threadRV.setLayoutManager(layoutManager)
        items = Items()
        adapter = MultiTypeAdapter(items)

        // Each Thread is linked to one of five binders. Polls (special == 1) always use the poll
        // card. Otherwise showtype 3 picks by image count: 1 or 2 images give one thumbnail, 3 or
        // more give three thumbnails, and 0 gives the text card. Any other showtype uses the
        // default thread binder. Example: showtype 3, special 0, 2 images gives
        // ThumbnailInfoCardBinder.
        adapter.register(Thread::class.java)
            .to(InfoThreadViewBinder(), InfoPollCardBinder(), InfoTextCardBinder(), ThumbnailInfoCardBinder(), ThreeThumbnailsInfoCardBinder())
            .withClassLinker { data: Thread ->
                if (data.showtype == 3) {
                    if (data.special == 1) {
                        InfoPollCardBinder::class.java
                    } else {
                        val size = data.images.size
                        if (1 <= size && 2 >= size) {
                            ThumbnailInfoCardBinder::class.java
                        } else if (3 <= size && Int.MAX_VALUE >= size) {
                            ThreeThumbnailsInfoCardBinder::class.java
                        } else {
                            InfoTextCardBinder::class.java
                        }
                    }
                } else {
                    if (data.special == 1) {
                        InfoPollCardBinder::class.java
                    } else {
                        InfoThreadViewBinder::class.java
                    }
                }
            }
        threadRV.adapter = adapter
        MultiTypeAsserts.assertHasTheSameAdapter(threadRV, adapter)
    }

    private fun startSearching(): Boolean {
        App.navigator.gotoSearch(context)
        return true
    }

    /**
     * setupView has to come before autoRefresh, which after a 600 ms delay triggers the refresh
     * listener and so startRefresh.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Log.i(TAG, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)
        setupView()
        refreshLayout.autoRefresh(600)
    }

    /**
     * Delivered on the main thread, so startRefresh can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAutoRefresh(event: AutoRefreshEvent) {
        Log.i(TAG, "onAutoRefresh")
        startRefresh()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_home_fragment, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Inflates the layout, sets up the loading layout's error state and binds every lateinit view
     * field.
     */
    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragment = inflater.inflate(R.layout.fragment_home, container, false)
        this.loading = fragment.findViewById(R.id.loading)
        loading.setError(R.layout.layout_loading_error)
        loading.setErrorText(getString(R.string.load_error))
        loading.setTextColor(context!!.getColor(R.color.title_text))
        loading.setRetryText(getString(R.string.load_refresh))
        var drawable = resources.getDrawable(R.drawable.bg_load_error)
        loading.setButtonBackground(drawable)
        // Retry shows the loading state and reloads page 1 as a refresh, so the list is cleared
        // first.
        loading.setRetryListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                BsAutoTrackHelper.trackViewOnClick(v)
                loading.showLoading()
                loadInfoThread(1, true)
            }

        })
        threadRV = fragment.findViewById(R.id.threadRV)
        refreshLayout = fragment.findViewById(R.id.refreshLayout)
        toolbarRL = fragment.findViewById(R.id.toolbarRL)
        toolbarTitleTV = fragment.findViewById(R.id.toolbarTitleTV)
        searchButtionIV = fragment.findViewById(R.id.searchButtonIV)
        popViewGroup = fragment.findViewById(R.id.popViewGroup)
        backdropBV = fragment.findViewById(R.id.backdropBV)
        mivaRexActivityButton = fragment.findViewById(R.id.mivaRexActivityButton)
        bugReportButton = fragment.findViewById(R.id.bugReportButton)
        lightTopicButton = fragment.findViewById(R.id.lightTopicButton)
        taskCenterButton = fragment.findViewById(R.id.taskCenterButton)
        collapsing_layout = fragment.findViewById(R.id.collapsing_layout)
        app_bar = fragment.findViewById(R.id.app_bar)
        iconBtnGroup = fragment.findViewById(R.id.iconBtnGroup)
        app_bar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {

                // A zero offset means the app bar is fully expanded, so the title is hidden.
                if (i == 0) {
                    toolbarTitleTV.visibility = View.GONE
                    return
                }
                val abs = Math.abs(i)
                // The title becomes visible only at full collapse; between the two ends only its
                // color changes, so visibility stays as last set.
                if (abs >= appBarLayout.getTotalScrollRange()) {
                    toolbarTitleTV.visibility = View.VISIBLE
                } else {
                    // fade the toolbar title in while the banner collapses
                    val dimension = resources.getDimension(R.dimen.home_banner_height)
                    // Example: with a banner height of 200 px and an offset of -150, alpha = (150
                    // - 100) / 200 = 0.25; it reaches 0 at an offset of half the banner height.
                    val alpha = (Math.abs(i) - dimension / 2) / dimension
                    toolbarTitleTV.setTextColor(
                        Util.getColorWithAlpha(alpha, ContextCompat.getColor(activity!!,
                        R.color.title_text)))
                    toolbarTitleTV.text = getText(R.string.app_name)
                }
            }
        })
        return fragment
    }

    /**
     * clear() drops the pending requests so no callback reaches the destroyed views, and the
     * composite can still be used if the view is created again. Unregistering pairs with the
     * register in onViewCreated.
     */
    override fun onDestroyView() {
        disposables.clear()
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        BsAutoTrackHelper.trackViewOnClick(this, item);
        return if (item.itemId == R.id.menu_search) {
            startSearching()
        } else super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.i(TAG, "onViewCreated")
        updateToolbar()
        EventBus.getDefault().register(this)


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshRedDotEvent(event: RefreshRedDotEvent) {
        val refresh = event.refresh
        if (refresh) {
            startRefresh()
            app_bar.setExpanded(true)
            threadRV.scrollToPosition(0)
        }
    }

    /**
     * currentVisibleState changes only on a real transition, hidden to visible or visible to
     * hidden, found by comparing with lastVisibleState; a repeated hint with the same value leaves
     * it alone.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        Log.d(TAG, "setUserVisibleHint-" + isVisibleToUser)

        if (!isVisibleToUser && lastVisibleState) {
            Log.d(TAG, "frag stop")
            currentVisibleState = false

        }

        if (isVisibleToUser && !lastVisibleState) {
            Log.i(TAG, "frag visible")
            currentVisibleState = true

        }

        // synchro state
        lastVisibleState = isVisibleToUser
    }

    /**
     * Resets paging and clears the no-more-data state so load-more works again, then reloads page
     * 1 with the list cleared.
     */
    fun startRefresh() {
        Log.i(TAG, "startRefresh")
        mNextPage = FIRST_PAGE
        mLastPage = false
        refreshLayout.setNoMoreData(false)
        loadInfoThread(mNextPage, true)
    }

    override fun updateToolbar() {
        Log.d(TAG, "updateToolbar")

    }

    /**
     * The banner type constants match BannerItem.type values. DEFAULT_PAGE_SIZE both sets the
     * request size and marks a shorter response as the last page.
     */
    companion object {
        const val TAG = "HomeFragment"
        const val FIRST_PAGE = 1
        const val DEFAULT_PAGE_SIZE = 20
        const val TYPE_BANNER_URL_PROMOTION = 0
        const val TYPE_BANNER_POST_PROMOTION = 1
        const val TYPE_BANNER_GAME_PROMOTION = 2
    }
}
