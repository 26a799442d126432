/*
 * Hosts the comments and likes lists as two ViewPager pages under a TabLayout, with a QBadgeView
 * dot bound to each tab. The fragment listens on the default EventBus from onCreate to onDestroy:
 * badge events show or hide those dots, and leaving the page posts a stop event. A successful
 * mark-all-read request hides both dots and posts MarkAllReadEvent. updateToolbar puts this page's
 * toolbar on the host activity and turns on the menu that holds mark-all-read.
 */
package com.mivarex.forum.message

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.common.BaseFragment
import com.mivarex.forum.events.MarkAllReadEvent
import com.mivarex.forum.events.MessageCenterBadgeUpdateEvent
import com.mivarex.forum.events.MessageCenterFragmentStopEvent
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.tabs.TabLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

/**
 * The message centre page: the comments and likes tabs, each with a dot while it has unread
 * notices, and "mark all read" in the toolbar.
 */
class MessageCenterFragment : BaseFragment() {
    val TAG = "MessageCenterFragment"

    lateinit var mainToolbar: Toolbar
    lateinit var toolbarTitle: TextView

    /**
     * Made with the fragment, not the view, so each new view hands the adapter the same two list
     * instances that refreshView reaches.
     */
    private val repliedCommentedFragment = RepliedCommentedMessageListFragment.newInstance()
    private val likedFragment = LikedMessageListFragment.newInstance()
    // The dots of tab 0 (comments) and tab 1 (likes), made with the view; hidden until a count comes.
    private val tabBadges = arrayOfNulls<Badge>(2)
    /**
     * Visibility from the previous setUserVisibleHint call; it starts false, so a hide before any
     * show posts nothing.
     */
    private var lastVisibleState = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The subscription outlives the view, so events can come while tabBadges still holds
        // nulls.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_message_center, container, false)
        mainToolbar = view.findViewById(R.id.mainToolbar)
        toolbarTitle = view.findViewById(R.id.toolbarTitle)

        val adapter = MessageCenterViewPagerAdapter(inflater.context, childFragmentManager)
        adapter.addFragment(repliedCommentedFragment)
        adapter.addFragment(likedFragment)
        val viewPager = view.findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = adapter
        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.setupWithViewPager(viewPager)
        // Tabs come from the adapter's pages, so each badge slot needs a page; with fewer pages
        // getTabAt gives null and the !! throws.
        for (i in tabBadges.indices) {
            tabBadges[i] = QBadgeView(inflater.context)
                .setShowShadow(false)
                .setGravityOffset(24F, 5F, true)
                .setBadgePadding(4F, true)
                .bindTarget(tabLayout.getTabAt(i)!!.view)
        }
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_message_center, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        BsAutoTrackHelper.trackViewOnClick(this, item)
        // Every item is tracked first; only mark-all-read is handled here.
        if (item.itemId != R.id.menu_mark_all_read) {
            return super.onOptionsItemSelected(item)
        }
        // The request runs on an IO thread and its answer on the main thread, where the badges and
        // toasts are touched; true is returned before any answer arrives.
        App.forumRepository.markAllNoticesRead()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Only errornum E00000 hides the dots and posts the event; any other code shows
                // the server's errormsg.
                if (it.errornum == "E00000") {
                    tabBadges.forEach { badge -> badge?.hide(false) }
                    EventBus.getDefault().post(MarkAllReadEvent())
                } else {
                    ToastUtils.showShort(it.errormsg)
                }
            }, {
                it.printStackTrace()
                ToastUtils.showShort(R.string.hint_network_err)
            })
        return true
    }

    override fun updateToolbar() {
        Log.d(TAG, "updateToolbar")
        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(mainToolbar)
            (activity as AppCompatActivity).title = ""
            // The activity title is blanked so that only toolbarTitle shows the page name;
            // setHasOptionsMenu makes onCreateOptionsMenu add the menu.
            toolbarTitle.text = getString(R.string.navi_message)
            setHasOptionsMenu(true)
        }
    }

    /**
     * Reloads the comments and likes lists, each only once its view exists.
     */
    fun refreshView() {
        if (repliedCommentedFragment.view != null) {
            repliedCommentedFragment.refresh()
        }
        if (likedFragment.view != null) {
            likedFragment.refresh()
        }
    }

    /**
     * Leaving the page posts the stop event with -1, on which MainActivity hides its navigation dot.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Posts only on a change from visible to hidden, so repeated hidden calls post once.
        if (!isVisibleToUser && lastVisibleState) {
            EventBus.getDefault().post(MessageCenterFragmentStopEvent(-1))
        }
        lastVisibleState = isVisibleToUser
    }

    /**
     * Pos 0 (comments) and 1 (likes) show their tab's dot while num is above 0; other positions
     * have no tab here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBadgeUpdateEvent(event: MessageCenterBadgeUpdateEvent) {
        // Returns both for a position outside 0..1 and for a badge not made yet because no view
        // exists.
        val badge = tabBadges.getOrNull(event.pos) ?: return
        if (event.num > 0) {
            // A negative number makes QBadgeView draw a plain dot, so the count is never shown.
            badge.setBadgeNumber(-1)
        } else {
            badge.hide(false)
        }
    }
}
