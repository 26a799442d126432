/*
 * Shows the user's points on top of UserPointsAndExBaseActivity: onCreate registers the row
 * binders, initViewsAndRequestData fetches one page and setViewsOfData turns it into list items.
 * The request runs on the io scheduler and delivers on the main thread. Its Disposable lives in
 * one field, so a newer request or onDestroy cancels it.
 */
package com.mivarex.forum.my

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.UserPointsAndExItemDetailBean
import com.mivarex.forum.data.UserPointsBean
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import ezy.ui.layout.LoadingLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import me.drakeet.multitype.Items

class UserPointsActivity : UserPointsAndExBaseActivity() {

    private var pointsDisposable: Disposable? = null

    override fun onDestroy() {
        pointsDisposable?.dispose()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binders go on the base class's userPointsAdapter; an item whose class has no registered
        // binder cannot be bound.
        userPointsAdapter.register(
            UserPointsBean::class.java,
            UserPointsTopViewHolder()
        )
        userPointsAdapter.register(
            UserPointsAndExItemDetailBean::class.java,
            UserPointsDetailItemViewHolder(userPointsAdapter)
        )
    }

    override fun initViewsAndRequestData() {
        findViewById<TextView>(R.id.userPointsTitleTv).text = getString(R.string.title_user_points)
        findViewById<TextView>(R.id.userPointsRulesButton).text = getString(R.string.point_rules)
        rightTopTitle = getString(R.string.point_rules)

        // Cancels any earlier request so only the latest result reaches setViewsOfData.
        pointsDisposable?.dispose()
        pointsDisposable = App.forumRepository.getUserPoints(currentPage, PAGE_SIZE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                setViewsOfData(it)
            }, {
                Log.d(TAG, "getUserPoints-->", it)
                // Both indicators are finished because this callback cannot tell which one is
                // active.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(true)
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(true)
                val loadingLayout =
                    findViewById<LoadingLayout>(R.id.userPointsLoadingLayout)
                loadingLayout?.showError()
            })
    }

    /**
     * Only a UserPointsBean payload is handled; any other data finishes the indicators and shows the error state.
     */
    protected fun setViewsOfData(any: HttpResult<*>) {
        if (any.data is UserPointsBean) {
            val result = any.data as UserPointsBean
            val data = Items()
            // The bean itself becomes the header row, bound by UserPointsTopViewHolder, only on
            // page 1; later pages contribute just their points_list entries.
            if (currentPage == 1) {
                data.add(any.data as UserPointsBean)
            }

            result.points_list?.let {
                data.addAll(it)
            }

            // A rules URL is stored for the base class and reveals the rules button; without one,
            // the button's visibility is left unchanged.
            result.points_rules_url?.let {
                rightTopRulesUrl = it
                findViewById<TextView>(R.id.userPointsRulesButton).visibility = View.VISIBLE
            }

            updateRecyclerView(data)
        } else {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(true)
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(true)
            findViewById<LoadingLayout>(R.id.userPointsLoadingLayout)?.showError()
        }
    }
}
