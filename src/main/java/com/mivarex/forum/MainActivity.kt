/*
 * Hosts the forum's four-tab main screen: a NoScrollViewPager holding home, forums, message center
 * and profile fragments, switched by the NaviLayout bottom bar. On create it either shows the
 * content at once or waits for the AdView to report dismissal, then checks runtime permissions and
 * starts MainPresenter. A Handler posts an AutoRefreshEvent every MESSAGE_CHECK_INTERVAL until
 * onDestroy. EventBus subscribers for login, profile and unread events fetch fragments from the
 * adapter by fixed index (0 home, 1 forums, 2 messages, 3 profile) and refresh them, or toggle the
 * badges bound to nav items 2 and 3. The mResumed and mPermissionReqDelayed flags hold back the
 * permission dialog until the activity is resumed.
 */
package com.mivarex.forum

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.appupdate.feature.upgrade.VersionCheckListener
import com.mivarex.appupdate.main.BsuSpace
import com.mivarex.forum.common.BaseFragment
import com.mivarex.forum.common.GetPermissionDialog
import com.mivarex.forum.events.AutoRefreshEvent
import com.mivarex.forum.events.BSAccountRefreshUserDetailsEvent
import com.mivarex.forum.events.LoginLogoutEvent
import com.mivarex.forum.events.MainActivityRefreshEvent
import com.mivarex.forum.events.MarkAllReadEvent
import com.mivarex.forum.events.MessageCenterBadgeUpdateEvent
import com.mivarex.forum.events.MessageCenterFragmentStopEvent
import com.mivarex.forum.events.ProfileChangeEvent
import com.mivarex.forum.events.RefreshRedDotEvent
import com.mivarex.forum.events.UnreadInformationEvent
import com.mivarex.forum.forums.ForumsFragment
import com.mivarex.forum.home.HomeFragment
import com.mivarex.forum.message.MessageCenterFragment
import com.mivarex.forum.my.MyFragment
import com.mivarex.forum.widget.NaviLayout
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPUtils
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class MainActivity : BaseActivity() {

    companion object {
        const val MESSAGE_CHECK_INTERVAL = 5 * 60 * 1000L // 5 分钟
        /**
         * Request code matched in onRequestPermissionsResult; results for any other code go to
         * super.
         */
        const val REQ_FEATURES_PERMISSIONS = 100

        /**
         * Intent extra read by onNewIntent; when it is absent the default 0 selects the home item.
         */
        const val EXTRA_GO_FRAGMENT_INDEX = "extra_go_fragment_index"

        val TAG = "MainActivity"

        @SuppressLint("HandlerLeak")
        private class MyOnClickHandler(activity: MainActivity) : Handler() {
            private val mWeakReference: WeakReference<MainActivity> = WeakReference(activity)
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                val myActivity = mWeakReference.get()
                when (msg.what) {
                    1 -> myActivity?.let {
                        val mainViewPager: NoScrollViewPager? = it.findViewById(R.id.mainViewpager)
                        mainViewPager?.currentItem = 0
                    }

                    2 -> EventBus.getDefault().post(RefreshRedDotEvent(true))
                }
            }

        }
    }

    /**
     * Times of the last two taps on the home item, compared against a 300 ms window; both are
     * reset to 0 after a double tap so that a third quick tap starts a new pair.
     */
    var mCurTime: Long = 0
    var mLastTime: Long = 0
    /**
     * Created in initBadge; the nullable calls in the click listener skip the handler while it is
     * still null.
     */
    private var myOnClickHandler: MyOnClickHandler? = null

    lateinit var adapter: ViewPagerAdapter
    /**
     * True between onResume and onPause; a dismissal of the ad while it is false sets
     * mPermissionReqDelayed, which onResume then consumes.
     */
    private var mResumed : Boolean = false
    private var mPermissionReqDelayed : Boolean = false

    /**
     * Every entry must be granted for isCheckHasAllPermission to return true, and the same array
     * is passed to requestPermissions.
     */
    private val permissionArray: Array<String> = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.GET_ACCOUNTS
    )

    val mPresenter = MainPresenter(this)

    lateinit var mPeriodicTaskHandler: Handler

    /**
     * Runs first through post in startMessageCheckTask, then reschedules itself in finally, so an
     * exception from the post still keeps the chain going, firing every 300000 ms.
     */
    val mMessageCheckTask = object : Runnable {
        override fun run() {
            try {
                Log.i(TAG, "MessageCheckTask doWork")

                EventBus.getDefault().post(AutoRefreshEvent())
            } finally {
                // 100% guarantee that this always happens, even if
                // your update method throws an exception
                mPeriodicTaskHandler.postDelayed(this, MESSAGE_CHECK_INTERVAL)
            }
        }
    }

    private fun startMessageCheckTask() {
        mPeriodicTaskHandler.post(mMessageCheckTask)
    }

    /**
     * Removes the pending post of this runnable; since each run schedules the next one, this ends
     * the chain.
     */
    private fun stopMessageCheckTask() {
        mPeriodicTaskHandler.removeCallbacks(mMessageCheckTask)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // set statusbar transparent.
        Util.setStatusbarTransparent(this)
        setContentView(R.layout.activity_main)

        // Defaults to true, so the ad path is taken unless the caller passes false.
        val isShowAdd = intent.getBooleanExtra("isShowAdd", true)
        window.setBackgroundDrawableResource(R.color.bg_layer_0_default)
        if (!isShowAdd){
            (findViewById<View>(R.id.forum_root) as CoordinatorLayout).visibility = View.VISIBLE
            (findViewById<View>(R.id.ad_view) as AdView).visibility = View.GONE
            if (!isCheckHasAllPermission()) {
                showRequestPermissionDialog()
            }
            mPresenter.onCreate()
        }else {
            (findViewById<View>(R.id.ad_view) as AdView)!!.mListener = object : AdView.AdViewListener {
                override fun onAdDismiss() {
                    (findViewById<View>(R.id.forum_root) as CoordinatorLayout).visibility = View.VISIBLE
                    // The permission dialog is only shown while resumed; otherwise the flag makes
                    // onResume show it instead.
                    if (mResumed) {
                        if (!isCheckHasAllPermission()) {
                            showRequestPermissionDialog()
                        }
                    } else {
                        mPermissionReqDelayed = true
                    }
                    mPresenter.onCreate()
                }
            }
            (findViewById<View>(R.id.ad_view) as AdView)!!.showAd()
        }
        // The no-argument Handler binds to the looper of the calling thread, the main thread here;
        // it must be assigned before startMessageCheckTask because the field is lateinit.
        mPeriodicTaskHandler = Handler()
        startMessageCheckTask()

        // 初始化选中第一项
       (findViewById<View>(R.id.vg_navi)as NaviLayout).selectItem(0)
        (findViewById<View>(R.id.vg_navi)as NaviLayout).mOnItemClickListener = { position: Int ->
            if (position==-1){
                Util.gotoLoginOrContinue(this@MainActivity, Util.POST_THREAD_PAGE)
            }else{
                // Home double-tap: the first tap stores its time and schedules what 1 for 300 ms
                // later; a second tap inside the window cancels that and sends what 2. Taps at
                // t=1000 and t=1200 give 200 < 300, a double tap; taps at t=1000 and t=1400 give
                // 400, so another delayed what 1 is queued.
                if (position == 0) {
                    val mainViewPager: NoScrollViewPager =
                        findViewById<View>(R.id.mainViewpager) as NoScrollViewPager
                    mainViewPager.currentItem = position
                    val tab1 = JSONObject()
                    if (position == 1) {
                        tab1.put("icon_url", "forum/forumsfragment")
                    } else if (position == 2) {
                        tab1.put("icon_url", "forum/messagefragment")
                    } else {
                        tab1.put("icon_url", "forum/homefragment")
                    }
                    if (App.getPermission(this@MainActivity)){
                        BsEventAgent.getInstance(this@MainActivity).onEvent(1570004, "$tab1")
                    }
                    mLastTime = mCurTime
                    mCurTime = System.currentTimeMillis()
                    // 300 毫秒内再次点击首页视为双击
                    if (mCurTime - mLastTime < 300) {
                        mCurTime = 0
                        mLastTime = 0
                        myOnClickHandler?.removeMessages(1)
                        myOnClickHandler?.sendEmptyMessage(2)
                        val mTrackParams = JSONObject()
                        mTrackParams.put("icon_url", "forum/homefragment")
                        if (App.getPermission(this@MainActivity)){
                            BsEventAgent.getInstance(this@MainActivity).onEvent(1570004, "$mTrackParams")
                        }
                    } else {
                        myOnClickHandler?.sendEmptyMessageDelayed(1, 300)
                    }
                } else {
                    // Cancels a pending delayed jump to page 0 so that a home tap made just before
                    // does not override the newly chosen tab.
                    myOnClickHandler?.removeMessages(1)
                    val mainViewPager: NoScrollViewPager =
                        findViewById<View>(R.id.mainViewpager) as NoScrollViewPager
                    mainViewPager.currentItem = position
                    val tab = JSONObject()
                    if (position == 1) {
                        tab.put("icon_url", "forum/forumsfragment")
                    } else if (position == 2) {
                        tab.put("icon_url", "forum/messagefragment")
                    } else {
                        tab.put("icon_url", "forum/myfragment")
                    }
                    if (App.getPermission(this@MainActivity)){
                        BsEventAgent.getInstance(this@MainActivity).onEvent(1570004, "$tab")
                    }
                }
            }
        }
        val viewPager = findViewById<View>(R.id.mainViewpager) as NoScrollViewPager
        // Must run before any subscriber calls adapter.getItem, because adapter is lateinit and
        // only assigned in setupViewPager.
        setupViewPager(viewPager)
        (findViewById<View>(R.id.mainViewpager) as NoScrollViewPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                Log.d(TAG, "onPageSelected-$position")
                val decorView = window.decorView
                // ORs in the light status bar flag on every page change, keeping the other flags
                // already set on the decor view.
                decorView.systemUiVisibility =
                    decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                val fragment = adapter.getItem(position)
                // Only pages that extend BaseFragment get updateToolbar; any other page is left as
                // is.
                if (fragment is BaseFragment) {
                    Log.d(TAG, "updateToolbar-$position")
                    fragment.updateToolbar()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // Registered after setupViewPager, so subscriber methods that index the adapter find it
        // initialised.
        EventBus.getDefault().register(this)
        // Creates and hides the two nav badges and also creates myOnClickHandler, which the tap
        // logic needs.
        initBadge()
        if (App.getPermission(this)){
            BsEventAgent.getInstance(this).onEvent(1570006)
        }
        // A null bundle means a fresh launch, so the version check is skipped when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            checkNewVersion()
        }
    }

    private fun checkNewVersion(
    ) {
        // Checks only over Wi-Fi; the listener ignores the result.
        if (NetworkUtils.isWifiConnected()) {
            BsuSpace.allowDownloadInBackground(this, false)
            BsuSpace.checkUpgradeWithCallBack(false, true, object : VersionCheckListener {
                override fun onCheckComplete(state: Boolean, msg: String) {
                }
            })
        }
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // The order of addFragment fixes the indices the subscriber methods cast to; reordering
        // here makes those casts throw ClassCastException.
        adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(HomeFragment())
        adapter.addFragment(ForumsFragment())
        adapter.addFragment(MessageCenterFragment())
        adapter.addFragment(MyFragment())
        viewPager.adapter = adapter
        // With four pages and a limit of 3 on each side, the ViewPager keeps every page alive, so
        // the fragments the subscribers refresh keep their views.
        viewPager.offscreenPageLimit = 3
    }

    override fun onDestroy() {
        // The ad is cancelled before super.onDestroy, while the view is still attached.
        findViewById<AdView>(R.id.ad_view).cancel()
        super.onDestroy()
        // Stopping the loop and unregistering keeps queued refreshes and events from reaching a
        // destroyed activity.
        stopMessageCheckTask()
        EventBus.getDefault().unregister(this)
        mPresenter.onDestroy()
        App.unregisterToShark()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getLogin(mainActivityRefreshEvent: MainActivityRefreshEvent) {
        // Refreshes only when the "MainActivityLogin" flag is stored as true; the key is removed
        // inside the callback after the refreshes, so the flag is used up once that callback runs.
        val login = SPUtils.getInstance().getBoolean("MainActivityLogin", false)
        if (login){
            val token = mainActivityRefreshEvent.authToken
            // The fragment refreshes run in the callback given to Util.getuseBSAccount together
            // with the token from the event.
            Util.getuseBSAccount(this, token) {
            val myFragment = adapter.getItem(3) as MyFragment
            myFragment.getUserInfo()
                // 更新消息页
                val messageCenterFragment = adapter.getItem(2) as MessageCenterFragment
                messageCenterFragment.refreshView()
                // 更新论坛页
                val forumsFragment = adapter.getItem(1) as ForumsFragment
                forumsFragment.refreshView()
                // 更新首页
                val homeFragment = adapter.getItem(0) as HomeFragment
                homeFragment.startRefresh()
            SPUtils.getInstance().remove("MainActivityLogin")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshUseDetails(refreshUserDetailsEvent: BSAccountRefreshUserDetailsEvent) {
        Log.i(TAG, "onLoginLogoutEvent")
        // 更新个人页
        val myFragment = adapter.getItem(3) as MyFragment
        myFragment.getUserInfo()
        // 更新消息页
        val messageCenterFragment = adapter.getItem(2) as MessageCenterFragment
        messageCenterFragment.refreshView()
        // 更新论坛页
        val forumsFragment = adapter.getItem(1) as ForumsFragment
        forumsFragment.refreshView()
        // 更新首页
        val homeFragment = adapter.getItem(0) as HomeFragment
        homeFragment.startRefresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginLogoutEvent(loginLogoutEvent: LoginLogoutEvent) {
        Log.i(TAG, "onLoginLogoutEvent")

        // 更新个人页
        val myFragment = adapter.getItem(3) as MyFragment
        myFragment.getUserInfo()
        // 消息页
        (adapter.getItem(2) as MessageCenterFragment).refreshView()
        // 论坛
        (adapter.getItem(1) as ForumsFragment).refreshView()
        // 更新首页
        (adapter.getItem(0) as HomeFragment).startRefresh()

        // 埋点数据
        App.statisticalUtils.startStatisticalTime()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserProfileChangeEvent(profileChangeEvent: ProfileChangeEvent) {
        Log.i(TAG, "onUserProfileChangeEvent")
        // A profile change only affects the profile page, so only its user info is reloaded.
        val myFragment = adapter.getItem(3) as MyFragment
        myFragment.getUserInfo()
    }

    private fun initBadge(){
        // Indices are nav view positions: messageCenterBadge sits on item 2 and chatBadge on item
        // 3, both hidden until an event shows them.
        messageCenterBadge = addBadgeAtBottom(2)
        hideBadge(messageCenterBadge)
        chatBadge = addBadgeAtBottom(3)
        hideBadge(chatBadge)
        myOnClickHandler = MyOnClickHandler(this)
    }

    lateinit var messageCenterBadge: Badge
    lateinit var chatBadge: Badge
    private fun addBadgeAtBottom(position: Int): Badge {
        // In QBadgeView a badge number of -1 draws a plain dot and 0 hides it; the offsets and
        // padding are in dp because of the true flags.
        return QBadgeView(this)
            .setBadgeNumber(-1)
            .setShowShadow(false)
            .setGravityOffset(24F, 5F, true)
            .setBadgePadding(4F, true)
            .bindTarget((findViewById<View>(R.id.vg_navi) as NaviLayout).getView(position)!!)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBadgeUpdateEvent(event: MessageCenterBadgeUpdateEvent) {
        // Only pos -1 is handled: num 3 sets -1 and shows a dot, while num 0 or below sets 0 and
        // hides it.
        Log.i(TAG, "onBadgeUpdateEvent[" + event.pos + ": " + event.num + "]")

        if (event.pos == -1) {
            messageCenterBadge!!.setBadgeNumber(if (event.num <= 0) 0 else -1)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUureadInformation(event: UnreadInformationEvent) {
        // Any positive unread count shows a dot on chatBadge; zero or less hides it.
        if(event!!.count>0){
            showBadge(chatBadge)
        }else hideBadge(chatBadge)
    }

    private fun showBadge(badge: Badge) {
        badge.setBadgeNumber(-1)
    }

    private fun hideBadge(badge: Badge) {
        // Hides without the animation that hide(true) would play.
        badge.hide(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMarkAllReadEvent(event: MarkAllReadEvent) {
        Log.i(TAG, "onMarkAllReadEvent")

        hideBadge(messageCenterBadge)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFragmentStopEvent(event: MessageCenterFragmentStopEvent) {
        Log.i(TAG, "event-${event.position}")
        // Only position -1 hides the message badge; other positions are just logged.
        if (event.position == -1) {
            hideBadge(messageCenterBadge)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            // With no extra the index is 0, which selects the home item.
            val goFragmentIndex = it.getIntExtra(EXTRA_GO_FRAGMENT_INDEX, 0)
            findViewById<NaviLayout>(R.id.vg_navi)?.selectItem(goFragmentIndex)
        }
    }

    override fun onPause() {
        Log.i(TAG, "onPause")

        super.onPause()
        // Once this is cleared, an ad dismissal that comes before the next onResume defers the
        // permission dialog.
        mResumed = false
        mPresenter.onPause()
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume")

        mResumed = true
        if (mPermissionReqDelayed) {
            // The flag is cleared before the check so that the deferred dialog is shown at most
            // once.
            mPermissionReqDelayed = false

            if (!isCheckHasAllPermission()) {
                showRequestPermissionDialog()
            }
        }
        mPresenter.onResume()
    }

    private fun isCheckHasAllPermission(): Boolean {
        var isAllGranted = true
        // Checks every entry without stopping early; a single permission that is not granted makes
        // the result false.
        permissionArray.forEach {
            val curPermissionState = ContextCompat.checkSelfPermission(this, it)
            if (curPermissionState != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false
            }
        }
        return isAllGranted
    }

    private fun showRequestPermissionDialog() {
        val permissionDialog: AlertDialog =
            GetPermissionDialog(this@MainActivity)
        permissionDialog.show()
        // Closing the explanation dialog starts the system request only if something is still
        // missing; the answer comes back to onRequestPermissionsResult under
        // REQ_FEATURES_PERMISSIONS.
        permissionDialog.setOnDismissListener {
            //判断是否已经获取了所有权限
            if (!isCheckHasAllPermission()) {
                //如果还没有，请求权限
                ActivityCompat.requestPermissions(this@MainActivity, permissionArray, REQ_FEATURES_PERMISSIONS)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQ_FEATURES_PERMISSIONS -> {
                // Walks permissions and grantResults in parallel; empty arrays, as when the
                // request is cancelled, leave anyDenied false and show no prompt.
                val length = permissions.size
                var anyDenied = false
                for (i in 0 until length) {
                    when {
                        grantResults[i] == PackageManager.PERMISSION_GRANTED -> {
                            println("=== Permission Granted: " + permissions[i])
                        }
                        grantResults[i] == PackageManager.PERMISSION_DENIED -> {
                            println("=== Permission Denied: " + permissions[i])
                            // Any denied permission leads to a single settings prompt after the loop.
                            anyDenied = true
                        }
                    }
                }
                // However many permissions were denied, only one settings prompt is shown.
                if (anyDenied) {
                    openMobileSet()
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    private fun openMobileSet() {
        AlertDialog.Builder(this)
            .setMessage("社区需要访问一下必要的权限，是否手动授权")
            .setPositiveButton("确定") { dialogInterface, which ->
                BsAutoTrackHelper.trackViewOnClick(dialogInterface, which)
                // Inside run, packageName and startActivity resolve to the activity, since
                // DialogInterface has neither; the package URI opens this app's own details page
                // in system settings.
                dialogInterface.run {
                    val intent = Intent().apply {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        addCategory(Intent.CATEGORY_DEFAULT)
                        data = Uri.parse("package:$packageName")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    }
                    startActivity(intent)
                }
            }
            .setNegativeButton("取消") { dialogInterface, which -> // 关闭页面或者做其他操作
                BsAutoTrackHelper.trackViewOnClick(dialogInterface, which)
                // The negative button ends the whole process with status 0 instead of just closing
                // the dialog.
                System.exit(0)
            }
            .show()
    }
}
