/*
 * Hosts a ThreadListFragment that lists one kind of the user's threads, chosen by MY_TYPE.
 * onCreate reads the uid, a title string resource and the type from the intent. It then sets up
 * the toolbar as the action bar and puts the fragment into thread_list_container, along with the
 * empty-state text and image.
 */
package com.mivarex.forum.my

import android.os.Bundle

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.detail.ThreadListFragment

import kotlinx.android.synthetic.main.activity_thread_list.*

class MyThreadActivity : BaseActivity() {

    // Stays -1 when the intent has no BBS_UID, and is passed to the fragment unchanged.
    private var uid: Long = -1
    // Holds one of the MY_* codes and falls back to MY_FAVORITES when the extra is absent.
    private var myType: Int = MY_FAVORITES

    companion object {
        const val TAG = "MyThreadActivity"
        const val BBS_UID = "bbs_uid"
        const val BBS_TITLE = "bbs_title"
        const val MY_TYPE = "my_type"
        const val MY_VOTES = 0 // 我的评价
        const val MY_FAVORITES = 1 // 我的收藏
        const val MY_POST = 2 // 我的帖子
        const val MY_REPLY = 3 // 我的回帖
        const val MY_LIKED = 4 // 我的点赞
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.setStatusbarTransparent(this)
        setContentView(R.layout.activity_thread_list)
        uid = intent.getLongExtra(BBS_UID, -1)
        // BBS_TITLE carries a string resource id, not the title text; without it the app name is
        // shown.
        val titleResId = intent.getIntExtra(BBS_TITLE, R.string.app_name)
        myType = intent.getIntExtra(MY_TYPE, MY_FAVORITES)

        setSupportActionBar(this.toolbar)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true);
        this.supportActionBar?.setDisplayShowTitleEnabled(true);
        this.toolbar.setNavigationOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            finish()
        }
        this.title = getString(titleResId)

        Util.initCustomToolbarBackRes(this.toolbar)

        // This runs on every onCreate, so after recreation the restored fragment is swapped for a
        // new one.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.thread_list_container,
                ThreadListFragment.newInstance(
                    R.string.user_no_post, 
                    R.drawable.ic_no_post, 
                    uid, 
                    myType
                )
            )
            .commit()
    }

}
