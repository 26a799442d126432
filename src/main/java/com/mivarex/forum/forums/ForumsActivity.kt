/*
 * Shows one forum board. It reads the board id from the launching intent, puts a hot list and a
 * new list in a swipeable pager under a collapsing header, and loads the board's details to fill
 * that header. When the app bar reaches either end of its scroll, it sets the title color and the
 * status bar mode, and it rebuilds the options menu only when the post icon's tint no longer
 * matches. Tapping post checks the network and the login, then either opens the external bug
 * report flow or the compose screen. The compose screen may first need a category chosen.
 * boardTitle and isHasSubType come from the loaded details, so posting before they arrive sends
 * the defaults.
 */
package com.mivarex.forum.forums

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Forum
import com.mivarex.forum.data.SectionData
import com.mivarex.forum.glide.loadBoardBannerImage
import com.mivarex.forum.glide.loadCircleBoardIcon
import com.mivarex.forum.post.PostThreadsActivity
import com.mivarex.forum.utils.BugReportUtil
import com.mivarex.forum.utils.PackageUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.appbar.AppBarLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_board_detail.*
import kotlin.math.abs

class ForumsActivity : BaseActivity() {
    companion object {
        /**
         * Intent key read in onCreate. If it is missing, fid stays -1, and composeIntentToPost
         * then returns without doing anything.
         */
        const val EXTRA_KEY_BOARD_ID = "board_fid"
        const val FID_BUG_REPORT = 48
    }

    private var fid = -1
    lateinit var adapter: ForumFilterViewPagerAdapter
    private var boardTitle = ""
    private var name_list = listOf<SectionData>()
    private var sectionCategoryDialog: AlertDialog? = null
    /**
     * Set to true only when the loaded board has a non-empty classlist, and never set back to
     * false.
     */
    private var isHasSubType = false

    private fun composeIntentToPost() {
        if (fid == -1) {
            return
        }
        val intent = Intent(this@ForumsActivity, PostThreadsActivity::class.java)
        // For boards with categories, the whole forum tree is fetched again so that name_list
        // holds the classlist of the forum whose fid matches. If no forum matches, name_list keeps
        // its earlier value.
        if (isHasSubType) {
            App.forumRepository.getForums(null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Each nested it shadows the outer one: the outer is a group from getForums,
                    // the inner is each forum in that group.
                    it.forEach {
                        it.forums.forEach {
                            if (it.fid == fid)
                                name_list = it.classlist
                        }
                    }
                    showListAlertDialog(intent)
                }, Consumer {
                    Log.e("ForumsActivity", it.message)
                    ToastUtils.showShort(R.string.hint_network_err)
                })

        } else {
            intent.putExtra(Util.BLOCK_NAME, boardTitle)
            // An empty category name goes with the no-category path, and no type id extra is added
            // here.
            intent.putExtra(Util.CATEGORY_LIST_NAME, "")
            intent.putExtra(Util.BLOCK_FID, fid)
            startActivity(intent)
        }
    }

    // The bug report board hands over to the after-sale service app when a recent enough version is installed
    private fun gotoBugReport() {
        if (fid == FID_BUG_REPORT) {
            if (PackageUtils.isInstalled(this, "com.mivarex.aftersaleservice")) {
                // An installed package with a version code below 3 falls back to the in-app
                // compose screen, just as when it is missing or the board is not FID_BUG_REPORT.
                if (PackageUtils.getVersionCode(
                        this,
                        "com.mivarex.aftersaleservice"
                    ) < 3
                ) {
                    composeIntentToPost()
                } else {
                    BugReportUtil.openBugReport(this)
                }
            } else {
                composeIntentToPost()
            }
        } else {
            composeIntentToPost()
        }
    }

    private fun initFragment() {
        adapter = ForumFilterViewPagerAdapter(applicationContext, supportFragmentManager)
        // The order of addFragment calls sets the tab order: hot is first, new is second.
        adapter.addFragment(ForumFilterListFragment.newInstance(fid, FilterType.HOT))
        adapter.addFragment(ForumFilterListFragment.newInstance(fid, FilterType.NEW))
        viewPager.adapter = adapter
        toolbarTabLayout.setupWithViewPager(viewPager)
    }

    private fun initView() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        Util.initCustomToolbarBackRes(toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // With two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // recreate them.
        viewPager.offscreenPageLimit = 2
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val seek = abs(verticalOffset)
            if (seek >= appBarLayout.totalScrollRange) {
                collapsed = true
                titleTV.text = boardTitle
                titleTV.setTextColor(getColor(R.color.toolbar_title_collapsed))

                // menuItemCollapsed holds the state the menu was last tinted for.
                // invalidateOptionsMenu therefore runs only on a real change, not on every offset
                // callback.
                if (collapsed != menuItemCollapsed) {
                    invalidateOptionsMenu()
                }
                BarUtils.setStatusBarLightMode(this, true)
            } else if (verticalOffset == 0) {
                collapsed = false
                titleTV.text = boardTitle
                titleTV.setTextColor(getColor(R.color.bg_common))
                if (collapsed != menuItemCollapsed) {
                    invalidateOptionsMenu()
                }
                BarUtils.setStatusBarLightMode(this, false)
            }
        })
        initFragment()
        loadData()
    }

    private fun loadData() {
        // Failures are only logged, and the header keeps whatever the layout shows by default.
        App.forumRepository.getForum(fid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                updateUI(it)
            }, Consumer {
                Log.e("ForumsActivity", it.message)
            })
    }

    private fun showListAlertDialog(intent: Intent) {
        // names and typeid are built index by index from the same name_list, so the tapped
        // position which picks a matching name and type id.
        val names: Array<String> = Array<String>(name_list.size, init = {
            name_list[it].name
        })
        val typeid: Array<Int?> = Array<Int?>(name_list.size, init = {
            name_list[it].typeid
        })
        val listDialog = AlertDialog.Builder(this@ForumsActivity)
        listDialog.setTitle(R.string.post_section_category_hint)
        listDialog.setItems(names, DialogInterface.OnClickListener { _, which ->
            intent.putExtra(Util.BLOCK_NAME, boardTitle)
            intent.putExtra(
                Util.CATEGORY_LIST_NAME, names[which]
            )
            intent.putExtra(Util.BLOCK_FID, fid)
            intent.putExtra(Util.CATEGORY_LIST_TYPE, typeid[which]!!)
            startActivity(intent)
            sectionCategoryDialog!!.dismiss()
        })
        // The field is assigned before show, so the click handler can dismiss the dialog through
        // it.
        sectionCategoryDialog = listDialog.create()
        sectionCategoryDialog!!.show()
    }

    private fun updateUI(it: Forum) {
        Log.i("ForumsActivity", "updateUI: $it")
        // titleTV only shows this value on the next offset change handled in initView's listener.
        boardTitle = it.name

        postsTV.text = getString(R.string.forum_posts, it.posts)
        moderatorsTV.text = getString(R.string.forum_moderators, it.moderators)
        forumBriefTV.text = getString(R.string.forum_desc, it.description)
        if (it.classlist.isNotEmpty()) {
            isHasSubType = true
        }
        // An empty or null icon or banner leaves the layout's image unchanged.
        if (!TextUtils.isEmpty(it.icon)) {
            forumIconIV.loadCircleBoardIcon(it.icon)
        }
        if (!TextUtils.isEmpty(it.banner)) {
            bannerIV.loadBoardBannerImage(it.banner)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.setStatusbarTransparent(this)
        setContentView(R.layout.activity_board_detail)
        // Must be read before initView, because initFragment and loadData both use fid.
        fid = intent.getIntExtra(EXTRA_KEY_BOARD_ID, -1)
        initView()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_board, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Written by the offset listener and read in onPrepareOptionsMenu to pick the icon tint.
     */
    private var collapsed: Boolean = false
    private var menuItemCollapsed = false
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_post -> {
                if (NetworkUtils.isConnected()) {
                    // A user who is not logged in goes through the login screen first. Posting
                    // continues only if it returns a non-null user.
                    if (App.forumRepository.isLoggedIn()) {
                        gotoBugReport()
                    } else {
                        Util.navToLogin(
                            this
                        ) { userInfo ->
                            if (userInfo != null) {
                                ToastUtils.showShort(R.string.logged_in)
                                gotoBugReport()
                            }
                        }
                    }
                } else {
                    ToastUtils.showShort(R.string.network_unavailable)
                }

                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        Log.i("ForumsActivity", "onPrepareOptionsMenu-collapsed=$collapsed")

        menu?.findItem(R.id.menu_post)?.let {
            val tint: Int =
                if (collapsed) {
                    getColor(R.color.collapsed_icon_tint)
                } else {
                    getColor(R.color.expanded_icon_tint)
                }
            // SRC_IN swaps the icon's colors for the tint but keeps its shape. menuItemCollapsed
            // then records which state was applied.
            it.icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN)
            menuItemCollapsed = collapsed
        }
        return super.onPrepareOptionsMenu(menu)
    }
}
