/*
 * Sets up the experience version of the shared points and experience screen: it sets titles,
 * registers the item binders, and requests one page of experience records for the gid extra.
 * setViewsOfData turns a response into list items, putting the summary header only on page one,
 * and hands them to the base list. Failures and unexpected data stop both refresh indicators and
 * show the error state.
 */
package com.mivarex.forum.my

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.UserExBean
import com.mivarex.forum.data.UserPointsAndExItemDetailBean
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import ezy.ui.layout.LoadingLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import me.drakeet.multitype.Items

class UserExActivity : UserPointsAndExBaseActivity() {

    /**
     * Holds the running request, so a new request or onDestroy can cancel it.
     */
    private var experienceDisposable: Disposable? = null

    override fun onDestroy() {
        // The request is cancelled before teardown so its callbacks cannot touch views after the
        // activity is destroyed.
        experienceDisposable?.dispose()
        super.onDestroy()
    }

    override fun initViewsAndRequestData() {
        findViewById<TextView>(R.id.userPointsTitleTv).text = getString(R.string.title_user_experience)
        findViewById<TextView>(R.id.userPointsRulesButton).text = getString(R.string.experience_rules)
        rightTopTitle = getString(R.string.experience_rules)
        // gid is -1 when the launching intent has no extra.
        val gid = intent.getIntExtra("gid", -1)
        // Any earlier request is cancelled first so two pages cannot arrive out of order.
        experienceDisposable?.dispose()
        experienceDisposable = App.forumRepository.getUserExperience(currentPage, PAGE_SIZE, gid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    setViewsOfData(it)
                }, Consumer {
                    // On failure both refresh and load-more indicators are stopped, then the error
                    // state is shown.
                    Log.d(TAG, "getUserExperience-->", it)
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(true)
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(true)
                    findViewById<LoadingLayout>(R.id.userPointsLoadingLayout)?.showError()
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //super方法后添加adapter
        userPointsAdapter.register(UserExBean::class.java, UserExTopViewHolder())
        // The detail binder gets the adapter as well.
        userPointsAdapter.register(UserPointsAndExItemDetailBean::class.java, UserExDetailItemViewHolder(userPointsAdapter))
    }

    protected fun setViewsOfData(any: HttpResult<*>) {
        // Data of any other type finishes the indicators and shows the error state.
        when (any.data) {
            is UserExBean -> {
                val items: Items = Items()
                // The summary bean becomes a header row only on page one; for example, page two
                // with 10 log entries yields 10 items.
                if (currentPage == 1) {
                    items.add(any.data as UserExBean)
                }
                // A null credit_log still yields the header on page one and an empty list on later
                // pages.
                if ((any.data as UserExBean).credit_log != null) {
                    items.addAll((any.data as UserExBean).credit_log!!)
                }

                (any.data as UserExBean).level_rules_url?.let {
                    // The rules button becomes visible only when a rules URL is present.
                    rightTopRulesUrl = it
                    findViewById<TextView>(R.id.userPointsRulesButton).visibility = View.VISIBLE
                }

                updateRecyclerView(items)
            }
            else -> {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(true)
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(true)
                findViewById<LoadingLayout>(R.id.userPointsLoadingLayout)?.showError()
            }
        }
    }
}
