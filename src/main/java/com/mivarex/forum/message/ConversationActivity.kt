/*
 * Shows a direct-message conversation with one user as a reversed, paged list and lets the
 * signed-in user send a reply. onCreate reads the intent extras and calls initView, which wires
 * the toolbar, send button, scroll paging and adapter, then loads the first page. loadMessageList
 * fetches a page on the io scheduler and, on the main thread, updates items, mNextPage and
 * mLastPage. The scroll listener, onRefresh and submitMessage all share that paging state, and a
 * successful send reloads from page one.
 */
package com.mivarex.forum.message

import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import androidx.recyclerview.widget.LinearLayoutManager

import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.common.OnLoadMoreListener
import com.mivarex.forum.data.source.ForumRepository
import com.mivarex.forum.data.Message
import com.mivarex.forum.events.ConversationChangeEvent
import com.blankj.utilcode.util.ToastUtils
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_conversation.*

import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import me.drakeet.multitype.MultiTypeAsserts

import org.greenrobot.eventbus.EventBus

class ConversationActivity : BaseActivity() {
    companion object {
        val EXTRA_UID = "extra_uid"
        val EXTRA_SELF_UID = "extra_self_uid"
        val EXTRA_CONVERSATION_ID = "extra_plid"
        val EXTRA_USERNAME = "extra_username"

        val TAG = "ConversationActivity"
    }

    /**
     * Holds EXTRA_UID, or -1 when the extra is absent, and is passed unchanged to every repository
     * call.
     */
    var uid : Long = -1L

    lateinit var adapter: MultiTypeAdapter
    private lateinit var items: Items

    public val FIRST_PAGE = 1
    public val DEFAULT_PAGE_SIZE = 5
    /**
     * mNextPage is the page the next scroll-triggered load asks for, and mLastPage stops further
     * loads once every message is held.
     */
    var mNextPage = FIRST_PAGE
    var mLastPage = false

    private fun initView(user_name: String) {
        setSupportActionBar(mainToolbar as androidx.appcompat.widget.Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        Util.initCustomToolbarBackRes(mainToolbar as androidx.appcompat.widget.Toolbar)

        mainToolbar?.setNavigationOnClickListener {
            finish()
        }

        title = user_name



        // Keeps the send button enabled only while the input holds at least one character.
        RxTextView.textChanges(bottomBarET).subscribe {
            sendBtnIV?.isEnabled = it.isNotEmpty()
        }

        sendBtnIV.setOnClickListener {
            if (App.forumRepository.isLoggedIn()) {
                submitMessage()
            } else {
                Util.navToLogin(this@ConversationActivity) {
                    refreshLastActivity = true
                }

            }
        }

        listRV.layoutManager = LinearLayoutManager(applicationContext)
        // With reverseLayout, position 0 is drawn at the bottom and later items stack upward, so
        // each appended page appears above the ones already loaded.
        if (listRV.layoutManager is LinearLayoutManager) {
            (listRV.layoutManager as LinearLayoutManager).reverseLayout = true
        }

        listRV.setOnScrollListener(object : OnLoadMoreListener() {
            override fun onLoadMore() {
                Log.d(TAG, "onLoadMore-" + mLastPage)

                // Once the last page is reached, scrolling fetches nothing until onRefresh clears
                // the flag.
                if (!mLastPage) {
                    loadMessageList(mNextPage)
                }
            }
        })


        items = Items()
        adapter = MultiTypeAdapter(items)
        adapter
            .register(Message::class.java)
            .to(
                SelfMessageBinder {
                    App.navigator.handleUrlRoute(applicationContext, it)
                },
                ParterMessageBinder {
                    App.navigator.handleUrlRoute(applicationContext, it)
                }
            ).withClassLinker { message ->
                if (ForumRepository.DIRECTION_REC == message.messages_direction) {
                    SelfMessageBinder::class.java
                } else {
                    ParterMessageBinder::class.java
                }
            }

        listRV.adapter = adapter
        MultiTypeAsserts.assertHasTheSameAdapter(listRV, adapter)

        loading?.showContent()

        val pageNum = mNextPage
        loadMessageList(pageNum)
    }

    private fun loadMessageList(page: Int) {

        // Both lambdas read this flag, so the error handler redraws the list only if the success
        // path already changed items.
        var dataChanged = false
        App.forumRepository.fetchConversationDetail(uid, page, DEFAULT_PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    // A first-page load replaces the list instead of appending, so a refresh after
                    // sending does not duplicate messages.
                    if (page == FIRST_PAGE && !items.isEmpty()) {
                        items.clear()
                        dataChanged = true
                    }
                    if (it.list?.isNotEmpty()!!) {
                        items.addAll(it.list!!)
                        dataChanged = true
                    }

                    if (dataChanged) {
                        if (items.isNotEmpty()) {
                            MultiTypeAsserts.assertAllRegistered(adapter, items);
                        }
                        adapter?.notifyDataSetChanged()
                    }

                    // The end is reached when the held count equals the server's total. For
                    // example, with a total of 12 and a page size of 5, pages 1 and 2 give 10
                    // items and set mNextPage to 3, and page 3 adds 2, giving 12 == 12.
                    mLastPage = adapter!!.itemCount == it.count
                    Log.i(TAG, "current page-" + page + ", size=" + it.list?.size + "; adapter size = " + adapter!!.itemCount + "; total=" + it.count + "; last page = " + mLastPage)

                    if (mLastPage) {
                        // After the last page, the next page resets to the first.
                        mNextPage = FIRST_PAGE
                    } else {
                        mNextPage += 1
                    }
                }, {
                    if (dataChanged) {
                        if (items.isNotEmpty()) {
                            MultiTypeAsserts.assertAllRegistered(adapter, items);
                        }
                        adapter?.notifyDataSetChanged()
                    }
                    Log.d(TAG, it.message)
                })
    }

    private fun onRefresh() {
        Log.i(TAG, "onRefresh")
        // Both fields are reset before loading, so paging restarts even after the last page was
        // reached.
        mNextPage = FIRST_PAGE
        mLastPage = false

        val pageNum = mNextPage
        loadMessageList(pageNum)
    }

    internal fun submitMessage() {
        val message = bottomBarET.text.toString()
        if (TextUtils.isEmpty(message)) {
            return
        }
        // The button stays disabled while the request runs; doFinally re-enables it after success
        // or failure.
        sendBtnIV.isEnabled = false
        App.forumRepository.sendDirectMessage(uid, message)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { sendBtnIV.isEnabled = true }
            .subscribe({
                // Only the errornum "E00000" counts as sent. Any other value shows the server's
                // errormsg and leaves the typed text in place.
                if ("E00000" == it.errornum) {
                    bottomBarET.setText("")
                    ToastUtils.showShort(R.string.hint_sent)
                    // Other screens are notified through the EventBus before this one reloads its
                    // first page.
                    EventBus.getDefault().post(ConversationChangeEvent())
                    onRefresh()
                } else {
                    ToastUtils.showShort(it.errormsg)
                }
            }, {
                it.printStackTrace()
                ToastUtils.showShort(R.string.hint_network_err)
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.setStatusbarTransparent(this)
        setContentView(R.layout.activity_conversation)

        // -1 marks a missing uid.
        uid = intent.getLongExtra(EXTRA_UID, -1L)
        val user_name = intent.getStringExtra(EXTRA_USERNAME)
        initView(user_name)
    }
}
