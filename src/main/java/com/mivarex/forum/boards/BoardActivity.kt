/*
 * Shows one forum board: it reads the board id from the launching intent, builds three filtered
 * thread lists in a tabbed pager, and loads the board's details on a background thread to fill the
 * header. An app bar offset listener tracks whether the header is fully collapsed or fully
 * expanded. It recolors the title and toolbar icons, then asks for a menu rebuild so
 * onPrepareOptionsMenu can tint the post icon to match. The post action builds its intent from the
 * title and sub-type flag that updateUI stores, so tapping it before the load finishes sends their
 * defaults.
 */
package com.mivarex.forum.boards

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import com.google.android.material.appbar.AppBarLayout
import androidx.appcompat.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Forum
import com.mivarex.forum.glide.loadBoardBannerImage
import com.mivarex.forum.glide.loadCircleBoardIcon
import com.mivarex.forum.post.PostThreadsActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_board.*

class BoardActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent extra key for the board id; when the extra is absent, onCreate leaves fid at -1.
         */
        val EXTRA_KEY_BOARD_ID = "board_fid"
        private val REQUEST_SHOW_BOARD_DETAIL = 2000
    }
    val TAG = "BoardActivity"
    private val ERROR_CODE = -1
    // -1 marks a missing board id, and composeIntentToPost returns null for it instead of building
    // an intent.
    private var fid = ERROR_CODE
    // Set only by updateUI once the board loads; until then the post intent carries false and an
    // empty title.
    private var isHasSubType = false
    private var boardTitle = ""
    lateinit var  adapter : BoardFilterViewPagerAdapter
    // collapsed holds the app bar's latest end state, and menuItemCollapsed holds the state the
    // post icon was last tinted for; comparing the two keeps the menu from being rebuilt on every
    // offset change.
    private var collapsed = false
    private var menuItemCollapsed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.setStatusbarTransparent(this)
        setContentView(R.layout.activity_board)
        fid = this.intent.getIntExtra(EXTRA_KEY_BOARD_ID, -1)
        initView()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.board_activity_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId){
            R.id.menu_post -> {
                // The intent is null when the board id is missing.
                Util.gotoLoginOrContinue(this, Util.POST_THREAD_PAGE, composeIntentToPost())
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        Log.i(TAG, "onPrepareOptionsMenu-collapsed=$collapsed")
        val menuPost = menu?.findItem(R.id.menu_post)
        menuPost?.apply {
            // The icon is black over the collapsed bar and white over the expanded banner.
            val color = getColor(if(collapsed) R.color.black else R.color.white)
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            menuItemCollapsed = collapsed
        }
        return super.onPrepareOptionsMenu(menu)
    }

    private fun composeIntentToPost(): Intent?{
        if(fid == ERROR_CODE){
            return null
        }

        val intent = Intent(this, PostThreadsActivity::class.java)
        intent.putExtra(Util.BLOCK_FID, fid)
        intent.putExtra(Util.BLOCK_NAME, boardTitle)
        intent.putExtra(Util.IF_HAS_SUBTYPE, isHasSubType)
        return intent
    }

    private fun initView() {
        //Toolbar.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        Util.initCustomToolbarBackRes(toolbar)

        toolbar.setNavigationOnClickListener { finish() }

        // With three pages, a limit of 2 keeps the other two pages created from whichever page is
        // shown.
        viewPager.offscreenPageLimit = 2

        // Recolor title and toolbar icons when the app bar is fully collapsed or fully expanded
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener{
            override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
                val absVerticalOffset = Math.abs(i)
                // The offset is 0 when fully expanded and falls to -totalScrollRange when fully
                // collapsed. For example, with a range of 300, an offset of -300 gives 300 and
                // counts as collapsed. Offsets from -1 to -299 change nothing, so the colors only
                // switch at the two ends.
                if(absVerticalOffset >= appBarLayout.totalScrollRange){
                    collapsed = true
                    titleTV.text = boardTitle
                    titleTV?.setTextColor(getColor(R.color.transparent))
                    val navigationIcon = toolbar.navigationIcon
                    navigationIcon?.setColorFilter(getColor(R.color.black), PorterDuff.Mode.SRC_IN)
                    val overflowIcon = toolbar.overflowIcon
                    overflowIcon?.setColorFilter(getColor(R.color.black), PorterDuff.Mode.SRC_IN)
                    // The menu is rebuilt only when the bar state differs from the one the post
                    // icon was tinted for.
                    if(collapsed!=menuItemCollapsed) invalidateOptionsMenu()

                }else{
                    if(i==0){
                        collapsed = false
                        titleTV.text = boardTitle
                        titleTV?.setTextColor(getColor(R.color.textColorPrimary))
                        val navigationIcon = toolbar.navigationIcon
                        navigationIcon?.setColorFilter(getColor(R.color.white), PorterDuff.Mode.SRC_IN)
                        val overflowIcon = toolbar.overflowIcon
                        overflowIcon?.setColorFilter(getColor(R.color.white), PorterDuff.Mode.SRC_IN)
                        if(collapsed!=menuItemCollapsed) invalidateOptionsMenu()
                    }
                }
            }
        }
        )

        // The fragments need only fid, so they are built before the board data arrives.
        initFragment()
        loadData()
    }

    private fun loadData() {
        App.getForumRepository()
                .getForum(fid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ forum: Forum -> updateUI(forum) }) { throwable: Throwable -> Log.e(TAG, throwable.message) }
    }

    private fun updateUI(forum: Forum) {
        Log.i(TAG, "updateUI: $forum")
        boardTitle = forum.name
        postsTV.text = getString(R.string.board_posts, forum.posts)
        moderatorsTV.text = getString(R.string.board_moderator, forum.moderators)
        forumBriefTV.text = getString(R.string.board_brief, forum.description)
        // The flag is only ever set to true, never cleared.
        if (forum.classlist.isNotEmpty()) {
            isHasSubType = true
        }
        // Images load only for non-empty values, which is what makes the !! below hold.
        if (!TextUtils.isEmpty(forum.icon)) {
            loadCircleBoardIcon(forumIconIV, forum.icon!!)
        }
        if (!TextUtils.isEmpty(forum.banner)) {
            loadBoardBannerImage(bannerIV, forum.banner!!)
        }
    }

    private fun initFragment() {
        // The add order (digest, hot, new) sets the tab order, and setupWithViewPager builds the
        // tabs from this adapter.
        adapter = BoardFilterViewPagerAdapter(applicationContext, supportFragmentManager)
        adapter.addFragment(BoardFilterListFragment.newInstance(fid, FilterType.DIGEST))
        adapter.addFragment(BoardFilterListFragment.newInstance(fid, FilterType.HOT))
        adapter.addFragment(BoardFilterListFragment.newInstance(fid, FilterType.NEW))
        viewPager.adapter = adapter
        toolbarTabLayout.setupWithViewPager(viewPager)
    }

}
