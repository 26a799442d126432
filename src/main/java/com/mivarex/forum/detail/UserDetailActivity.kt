/*
 * Shows a forum member's profile header with tabs of their threads, or the signed-in user's own
 * posts when the launch intent carries no positive uid. onCreate reads the uid and calls initView.
 * initView picks the title, starts an asynchronous user-info request when the uid is positive, and
 * then builds the pager tabs at once through initFragment. When the request returns on the main
 * thread, its result fills the private fields, which renderUserInfo and setMedalWall then draw.
 * renderUserInfo also sets showPM and rebuilds the options menu so the private-message item can
 * appear, and onDestroy disposes of the held request.
 */
package com.mivarex.forum.detail

import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.MedalBean
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_user_detail.*

class UserDetailActivity: BaseActivity() {

    // Read from the BBS_UID extra. The default -1, or any value of zero or below, means the page
    // shows the current user's own posts and no profile request is made.
    private var uid: Long = -1L
    // Decides which tabs get built. initFragment runs before the user-info callback can arrive on
    // the main thread, so for a positive uid this is still false at that point. The fetched
    // profile.isme later affects only the message item and the medal wall.
    private var isMe: Boolean = false
    private var nickname: String = ""
    private var avatar: String = ""
    private var bio: String = ""
    private var group: String = ""
    private var isAdminGroup: Boolean = false
    // Profile gender code: 1 shows the male icon, 2 the female icon, and -1 or any other value
    // hides the icon.
    private var gender: Int = -1
    private var medalList: List<MedalBean>? = null
    // Held so onDestroy can dispose of the request and keep its callback from touching the views
    // of a destroyed activity.
    private var userInfoDisposable: Disposable? = null

    // Controls the private-message menu item; onCreateOptionsMenu reads it each time the menu is
    // rebuilt.
    private var showPM = false

    lateinit var adapter: UserDetailViewPagerAdapter

    // Builds the tabs in the order the adapter's titles expect: posts, then replies and comments
    // only on the own-posts page, then likes. The adapter picks its titles from uid > 0, while
    // this picks fragments from isMe. At this point isMe is true exactly when the uid is not
    // positive, so there are either two fragments for two titles or three for three.
    private fun initFragment() {
        adapter = UserDetailViewPagerAdapter(applicationContext, supportFragmentManager, uid)

        adapter.addFragment(ThreadListFragment.newInstance(R.string.user_no_post, R.drawable.ic_no_post, uid, 2))

        if (isMe) {
            adapter.addFragment(ThreadListFragment.newInstance(R.string.user_no_reply_comment, R.drawable.ic_no_comment, uid, 3))
        }

        adapter.addFragment(ThreadListFragment.newInstance(R.string.user_no_like, R.drawable.ic_no_like, uid, 4))

        viewPager.adapter = adapter
        // Keeps up to two pages alive on each side of the current one, so with at most three tabs
        // no page is destroyed while swiping.
        viewPager.offscreenPageLimit = 2

        tabLayout.setupWithViewPager(viewPager)
    }

    private fun initView() {
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        Util.initCustomToolbarBackRes(toolbar)

        toolbar.setNavigationOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            finish()
        }

        // For a positive uid the medal wall starts visible and setMedalWall may hide it later; the
        // own-posts page never shows it.
        title = if (uid > 0) {
            medal_wall_view.visibility = View.VISIBLE
            getString(R.string.member_page)
        }
        else {
            medal_wall_view.visibility = View.GONE
            getString(R.string.my_posts)
        }

        // The request runs on the io scheduler and delivers its result on the main thread, where
        // the views can be changed. On error only the error handler runs, so the header is never
        // rendered.
        if (uid > 0) {
            userInfoDisposable = App.forumRepository
                    .getUserInfo(uid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // A missing username leaves the nickname empty. A missing profile leaves
                        // the other fields at their defaults, so renderUserInfo hides the gender
                        // icon and group label and shows the default bio.
                        it.username?.let {
                            nickname = it
                        }
                        it.profile?.let { profile ->
                            avatar = profile.avatar ?: ""
                            bio = profile.sightml ?: ""
                            group = profile.groupname ?: ""
                            isAdminGroup = profile.isadmingroup
                            isMe = profile.isme
                            gender = profile.gender ?: -1
                            medalList = profile.user_medals
                        }
                        renderUserInfo()
                        setMedalWall()
                    }, { e ->
                        Util.handleError(TAG, e)
                    })
        }
        else {
            avatarLL.visibility = View.GONE
            // Without a uid the page is the user's own. This adds the replies tab in initFragment,
            // and the message item stays hidden because renderUserInfo never runs.
            isMe = true
        }

        initFragment()
    }

    private fun renderUserInfo() {
        when (gender) {
            1 -> {
                genderIV.setImageResource(R.drawable.male)
                genderIV.visibility = View.VISIBLE
            }
            2 -> {
                genderIV.setImageResource(R.drawable.female)
                genderIV.visibility = View.VISIBLE
            }
            else -> {
                genderIV.visibility = View.GONE
            }
        }
        // Loads the avatar as a bitmap and draws it as a circle. The placeholder shows while
        // loading, and a null bitmap falls back to the default avatar drawable.
        Glide.with(applicationContext)
                .asBitmap()
                .apply(RequestOptions().centerCrop())
                .load(avatar)
                .centerCrop()
                .placeholder(R.drawable.avatar_default)
                .into(object : BitmapImageViewTarget(avatarIV) {
                    override fun setResource(resource: Bitmap?) {
                        val circularBitmapDrawable =
                                if (resource != null) {
                                    RoundedBitmapDrawableFactory.create(avatarIV.context.resources, resource).apply {
                                        isCircular = true
                                    }
                                }
                                else {
                                    avatarIV.context.getDrawable(R.drawable.avatar_default)
                                }
                        avatarIV.setImageDrawable(circularBitmapDrawable)
                    }
                })
        usernameTV.text = nickname
        userBioTV.text = if (bio.isEmpty()) getString(R.string.bio_default) else bio
        if (group.isEmpty()) {
            groupLabelTV.visibility = View.GONE
        }
        else {
            groupLabelTV.apply {
                text = group
                // Admin groups get white text on the privilege background; other groups get the
                // primary color on the normal background.
                setTextColor(context.getColor(if (isAdminGroup) android.R.color.white else R.color.colorPrimary))
                background = context.getDrawable(if (isAdminGroup) R.drawable.bg_group_privilege else R.drawable.bg_group_normal)
                visibility = View.VISIBLE
            }
        }

        // Only another user's page gets the message item. invalidateOptionsMenu makes
        // onCreateOptionsMenu run again so the item picks up the new showPM.
        if (!isMe) {
            showPM = !isMe
            invalidateOptionsMenu()
        }
    }

    // Opens a conversation with this uid and nickname. Returning true tells onOptionsItemSelected
    // that the item was handled.
    private fun sendPM(): Boolean {
        App.navigator.gotoConversation(applicationContext, uid, nickname)
        return true
    }

    private fun setMedalWall() {
        if (medalList == null) {
            return
        }

        // The wall is shown only for another member with at least one medal. An empty list, the
        // user's own profile or a non-positive uid hides it.
        medalList?.let { list ->
            if (list.size > 0 && !isMe && uid > 0) {
                medal_wall_view.visibility = View.VISIBLE
                medal_wall_view.setOnClickListener {
                    BsAutoTrackHelper.trackViewOnClick(it)
                    // Tapping the wall opens the full medal wall for this uid.
                    App.navigator.gotoMyMedalWall(this, uid)
                }
                medal_wall_view.setTitleName(getString(R.string.his_medal))
                medal_wall_view.showDividerView(true)

                medal_wall_view?.setMedalView(list)
            } else {
                medal_wall_view.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Util.setStatusbarTransparent(this)

        setContentView(R.layout.activity_user_detail)

        uid = intent.getLongExtra(BBS_UID, -1)
        // Starts false so the first menu build shows no message item until the profile reports
        // another user.
        showPM = false

        initView()
    }

    override fun onDestroy() {
        userInfoDisposable?.dispose()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater?.inflate(R.menu.menu_user_detail, menu)
        menu?.findItem(R.id.menu_pm)?.isVisible = showPM
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Every selected item is tracked before dispatch; any item other than the message item
        // goes to the base class.
        BsAutoTrackHelper.trackViewOnClick(this, item)
        return when (item?.itemId) {
            R.id.menu_pm -> {
                sendPM()
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        const val TAG = "UserDetailActivity"
        /**
         * Intent extra key under which callers pass the uid as a Long; getLongExtra returns -1
         * when the extra is absent.
         */
        const val BBS_UID = "bbs_uid"
    }
}
